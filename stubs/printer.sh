#!/usr/bin/env bash
# Printer stand-in: a CUPS queue "PDF" on the cups-pdf virtual printer, made the default.
# Each job printed on it lands as a PDF file in $HOME/PDF. Also installs Xvfb for the dialog.
set -e
export DEBIAN_FRONTEND=noninteractive
apt-get update -q
apt-get install -y -q cups cups-bsd printer-driver-cups-pdf xvfb
pgrep -x cupsd >/dev/null || cupsd
until lpstat -r | grep -q "is running"; do sleep 1; done
lpadmin -p PDF -v cups-pdf:/ -E -m lsb/usr/cups-pdf/CUPS-PDF_opt.ppd
lpadmin -d PDF
