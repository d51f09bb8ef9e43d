import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

/**
 * Runs one POST on its own thread, started by the constructor. It sends
 * midlet.buffer[0..bufferPos) to midlet.requestUrl and reads the reply back into the same buffer.
 */
public class HttpRequestThread
    implements Runnable
{
    private TMessengerMIDlet midlet;
    private Thread thread;

    private HttpConnection connection = null;
    private OutputStream os = null;
    private InputStream is = null;
    
    private boolean cancelled;
    
    HttpRequestThread(TMessengerMIDlet midlet){
        cancelled=false;
        this.midlet=midlet;
        thread = new Thread(this);
        thread.start();
    }
    /**
     * Sets the flag first, then closes the streams from the caller's thread, so a blocked read or
     * write in run() fails and ends in the catch.
     */
    public void cancel(){
        try{
            cancelled=true;
            if(os!=null){os.close();}
            if(is!=null){is.close();}
            if(connection!=null){connection.close();}
        }catch(Exception e){}
    }
    
    public void run(){
        // This stays true unless the read loop completes, so any exception or cancel reports -1 or
        // -2 with responseLength 0.
        boolean failed=true;
        connection = null;
        is = null;
        os = null;
        // frameCounter holds the last step reached.
        midlet.frameCounter=101; // request thread bof
        int count = 0;
        int input = 0;
        int size = 0;
        midlet.responseLength=0;
        int maxCount = midlet.buffer.length;
        try{

            Thread.yield();
            connection = (HttpConnection)Connector.open(midlet.requestUrl);
            midlet.frameCounter=1; // connection ok

            connection.setRequestMethod(HttpConnection.POST);
            midlet.frameCounter=2; // request method ok

            connection.setRequestProperty( "Content-Type", "text/html; charset=windows-1251");
            connection.setRequestProperty( "User-Agent", "Chat Reader 0.0.8");
            connection.setRequestProperty( "Cache-Control", "no-cache");
            midlet.frameCounter=3; // header ok

            os = connection.openOutputStream();
            midlet.frameCounter=5; // output connection ok

            // The reply overwrites this buffer from index 0.
            os.write(midlet.buffer, 0, midlet.bufferPos);
            os.flush();
            midlet.frameCounter=6; // output write ok

            Thread.yield();
            if(cancelled)throw new Exception("cancel");

            is = connection.openInputStream();
            
            midlet.frameCounter=7; // input connection ok
            // read the response until the buffer is full, the end marker 3 arrives or the stream ends
            for(;;){
                // The end marker 3 is itself stored and counted in count.
                if(count>=maxCount||input==3)break;
                input=is.read();
                if(input<0)break;
                midlet.buffer[count++]=(byte)input;
                // Reports progress every 512 bytes.
                if((count&0x01ff)==0){
                midlet.onRequestStatus(count);
                Thread.yield();
                }
                if(cancelled)throw new Exception("cancel");
            }
            failed=false;
            midlet.frameCounter=9; // input read ok
        }catch(IOException ioe){
        }catch(SecurityException se){
        }catch(Exception e){
        }finally{
            if( is!=null){
                try{
                    is.close();
                }catch(IOException ioe){}
            }
            if(os!=null){
                try{
                    os.close();
                }catch(IOException ioe){}
            }
            if(connection!=null){
                try{
                    connection.close();
                }catch(IOException ioe){}
            }
            if(failed){
                midlet.responseLength=0;
                if(cancelled){
                    midlet.onRequestStatus(-2);
                }else{
                    midlet.onRequestStatus(-1);
                }
            }else{
                // Bytes received, including the marker.
                midlet.responseLength=count;
                midlet.onRequestStatus(0);
            }
        }
    }
}
