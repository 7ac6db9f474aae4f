/*
 * Runs a single-threaded TCP print server. main binds the port given as the first argument and
 * serves one client at a time. Each client sends a 4-byte big-endian length, one type byte, then
 * the file bytes, and then closes its side; receiveData reads these through the shared static
 * input stream. printData lets the user pick a printer in a dialog and submits the bytes as a
 * rendered PDF or as a raw JPEG.
 */
package com.welviro.tcp;

import com.sun.pdfview.PDFFile;
import com.sun.pdfview.PDFPrintPage;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;

import javax.print.Doc;
import javax.print.DocFlavor;
import javax.print.DocPrintJob;
import javax.print.PrintException;
import javax.print.PrintService;
import javax.print.PrintServiceLookup;
import javax.print.ServiceUI;
import javax.print.SimpleDoc;
import javax.print.attribute.HashPrintRequestAttributeSet;
import javax.print.attribute.PrintRequestAttributeSet;

public class TCPServer {
    // initialize socket and input stream
    static int port = 8080;
    
    //available data types
    final static byte PDF=0;
    final static byte JPG=1;

    /**
     * Shared by main, receiveData and closeConnection, and reassigned for each connection; accept
     * is only called again after the previous connection is closed.
     */
    private static ServerSocket server=null;
    private static Socket client = null;
    private static DataInputStream input   = null;


    public static void main(String args[]) {

        try
        {
            // A missing argument and non-numeric text both reach the catch and exit with status 1.
            port = Integer.parseInt(args[0]);
        }
        catch (Exception ex) {
            System.err.println("Usage:");
            System.err.println("java -jar Server.jar <port>");
            System.exit(1);
        }

        try {
            server = new ServerSocket(port);

            System.out.println("Server started");
            System.out.println("Ip Address: " + InetAddress.getLocalHost().getHostAddress());
            System.out.println("Port: " + server.getLocalPort());
            
            int size=0;
            byte type=0;
            
            while(true){
                System.out.println("");
                System.out.println("Waiting for connection...");
                // Blocks until a client connects; later clients wait until this job has been
                // printed and closed.
                client = server.accept();
                input = new DataInputStream(client.getInputStream());
                System.out.println("Connection set");

                ByteArray file = null;
                try {
                    //receive size of future data
                    size = input.readInt();
                    System.out.println("Input file size: "+size);

                    //receive type of future data
                    type = input.readByte();

                    //receive data
                    file = receiveData(size);
                } catch (IOException ex) {
                    //connection lost: the file stays null
                }

                //print
                if(file != null){
                    try{
                        // Only 1 means the job was submitted; 0 means the dialog was cancelled or
                        // the type code was unknown.
                        if(printData(file,type) != 1){
                            System.out.println("Abort printing!");
                        }

                    } catch (Exception ex) {
                        System.out.println(ex.toString());
                    }
                } else {
                    System.out.println("Error while receiving file. Check your connection.");
                }

                // Runs after both success and failure; if closing throws, the outer catch ends the
                // server.
                closeConnection();
            }
        } catch (Exception ex) {
            System.out.println(ex);
            try {
                if (server != null)
                    server.close();
                if (client != null)
                    client.close();
            } catch (IOException e){
                System.out.println("Can't close server or client connection");
            }
        }
    }

    /**
     * Returns null for a negative size, for too many bytes or for too few; for example, size 100
     * with 60 bytes before end of stream gives sum 60 and null. Reading stops only at end of
     * stream, so the client must shut down its output.
     */
    private static ByteArray receiveData(int size) throws IOException{
        if (size < 0)
            return null;

        byte[] buff = new byte[8192];
        int readBytes=0;
        long sum=0;
        ByteArrayOutputStream received = new ByteArrayOutputStream();

        System.out.println("Receiving data...");

        // read until the client closes its side of the connection
        while ( (readBytes=input.read(buff)) != -1 ){

            if (readBytes>0){            
                sum+=readBytes;
                // Stops as soon as the running total passes the announced size, so the excess is
                // not buffered.
                if (sum > size)
                    return null;
                received.write(buff,0,readBytes);
            }            
        }
        
        if(size==sum){
            ByteArray file = new ByteArray(size);
            file.append(received.toByteArray(),size);
            return file;
        }
        else
            return null;
    }
    
    /**
     * Returns 1 once the job is handed to the chosen service and 0 otherwise; the dialog needs a
     * display.
     */
    public static int printData(ByteArray file,byte dataType) throws PrintException, IOException{
        System.out.println("Sending data to printer. This can take several minutes.");
       
        PrintService[] services = PrintServiceLookup.lookupPrintServices(null,null);
        PrintService svc = PrintServiceLookup.lookupDefaultPrintService();
        PrintRequestAttributeSet attrs = new HashPrintRequestAttributeSet();

        // Returns null on cancel; the user's settings go into attrs, which the print job then
        // uses.
        PrintService service = ServiceUI.printDialog(null,100,100,services,svc,null,attrs);

        if (service != null) {
                
            DocFlavor flavor=null;
            Doc doc=null;
            
            switch(dataType){
                case PDF:
                    ByteBuffer bb = ByteBuffer.wrap(file.getBytes());
                    PDFFile pdfFile = new PDFFile(bb);

                    // The print service renders the parsed PDF page by page as a Printable rather
                    // than receiving raw PDF bytes.
                    PDFPrintPage pages = new PDFPrintPage(pdfFile);
                                  
                    flavor = DocFlavor.SERVICE_FORMATTED.PRINTABLE;                    
                    doc = new SimpleDoc(pages,flavor, null);
                    break; 
                    
                case JPG:                    
                    // JPEG bytes are passed unchanged; if the service lacks this flavor, print
                    // throws PrintException.
                    flavor = DocFlavor.BYTE_ARRAY.JPEG;
                    doc = new SimpleDoc(file.getBytes(),flavor,null);
                    break;

                default:
                    return 0;
            }

            DocPrintJob job = service.createPrintJob();
           
            job.print(doc,attrs);
            return 1;
        }
           
        return 0;
    }
    
    private static void closeConnection()throws IOException{
        input.close();
        client.close();
    }
    
}
