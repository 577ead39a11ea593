package net.belralia.platform.android;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

import net.belralia.client.AppParameters;
import net.belralia.client.comms.CommsSys;
import net.belralia.client.comms.ICommsSocket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ErrorCodes;

/**
 * The implementation for the comms socket. Is an independent thread
 * that invokes methods on the CommsSys to communicate status and response
 * information
 */
public class CommsSocket implements ICommsSocket, Runnable
{
    private String host;
    private int port;
    private int fallbackPort;

    /**
     * Volatile because the comms thread reads it while other threads write it in connect, _reset
     * and transmit.
     */
    private volatile int socketState;
    private static final int IDLE = 0;
    private static final int DISCONNECTED = 1;
    private static final int CONNECTING = 2;
    private static final int CONNECTED = 3;

    private volatile boolean stopped;

    private Socket socket;
    private InputStream inStream;
    private OutputStream outStream;
    private volatile Thread iThread;
    private int threadPriority;

    private boolean usingFallbackport;

    private CommsSys commsSys;

    // buffer used to obtain bytes from the tcp connection
    private byte[] tcpBuffer;

    /**
     * Sets stopped before closing the streams, so the blocked read on the comms thread sees the
     * IOException and reports it as a requested stop (-206) instead of a lost connection.
     */
    private void _reset()
    {
        // stop the thread flag
        stopped = true;

        // no active connection
        socketState = DISCONNECTED;

        // clear the socket, input and output streams
        try
        {
            if (outStream != null)
            {
                try
                {
                    outStream.close();
                }
                catch (IOException ioe)
                {

                }
                finally
                {
                    outStream = null;
                }
            }

            if (inStream != null)
            {
                try
                {
                    inStream.close();
                }
                catch (IOException ioe)
                {

                }
                finally
                {
                    inStream = null;
                }
            }

            if (socket != null)
            {
                try
                {
                    socket.close();
                }
                catch (IOException ioe)
                {

                }
                finally
                {
                    socket = null;
                }
            }
        }
        catch (Exception e)
        {
            // ignore this exception
        }

        // stop the thread
        if (iThread != null)
        {
            try
            {
                iThread.interrupt();
            }
            catch (Exception ex)
            {
             // ignore this exception
            }
        }
             
        // Clearing the reference lets connect start a fresh thread; the old thread leaves its loop
        // once it sees stopped.
        iThread = null;
    }

    private void disconnect()
    {
        _reset();
        
        // Always runs after _reset, so the connection is already torn down when CommsSys hears of
        // the disconnect.
        commsSys.onSocketDisconnect();
    }

    private void handleException(int iExceptionCode)
    {
        handleException(new BiNuException(iExceptionCode));
    }

    /**
     * Errors raised during shutdown, and the -206 stop code, are dropped without a reset or
     * report, so a deliberate stop never shows up as an error.
     */
    private void handleException(BiNuException ex)
    {
        // -206: socket closed on stop, which is not reported
        if (!commsSys.isShuttingDown() && ex.getCode() != ErrorCodes.ERROR_SOCKET_INTERRUPTED)
        {
            _reset();

            commsSys.onSocketError(ex);
        }
    }

    /**
     * Only starts a new thread when not already connected; the thread begins in CONNECTING and
     * tries the primary port first.
     */
    public synchronized void connect()
    {
        // if we are not connected then we can attempt to connect
        if (!isConnected())
        {
            stopped = false;

            // start with the primary port number
            usingFallbackport = false;

            // try to connect using the existing socket
            socketState = CONNECTING;

            // create a thread to send and receive messages
            iThread = new Thread(this, "CommsThread");
            iThread.setPriority(threadPriority);
            iThread.start();
        }

    }

    /********************************************************************
     * @see net.belralia.client.comms.ICommsSocket#initialise(net.belralia.client.comms.CommsSys, java.lang.String, int, int, int)
     */
    public void initialise(CommsSys commsSys, String host, int port,
            int fallbackPort, int threadPriority)
    {
        this.commsSys = commsSys;

        this.host = host;

        this.port = port;
        this.fallbackPort = fallbackPort;

        // connect later - put in a disconnected state until connect is called
        stopped = true;
        socketState = IDLE;

        // hold onto the desired priority for the threads we create
        this.threadPriority = threadPriority;
        
        usingFallbackport = false;
        
        // Fixed receive buffer; each onSocketReceive call passes at most this many bytes, and the
        // buffer is reused on every read.
        tcpBuffer = new byte[AppParameters.TCP_READ_BUFF_SIZE];
    }

    public boolean isConnected()
    {
        return (socketState == CONNECTED);
    }

    /****************************************************************
     * This is the main thread for the socket connection
     * attempt to connect
     * when a connection has been made attempt to:
     * receive messages
     *      size determines if more received
     * tell the comms system of any response
     ***************************************************************/
    public void run()
    {
        int iBytesReceived;
        
        // The loop runs until _reset sets stopped, a later connect replaces this thread, or
        // CommsSys starts shutting down; the IDLE and DISCONNECTED states only yield and so spin.
        while (!stopped && iThread == Thread.currentThread() && !commsSys.isShuttingDown())
        {
            switch (socketState)
            {
            case IDLE :
            case DISCONNECTED :
                // yield
                Thread.yield();

                break;

            case CONNECTING :
            {
                try
                {
                    commsSys.onConnectAttemptStarted();

                    // The port follows the fallback flag; the first IOException switches the flag
                    // and the next pass of the loop retries on the fallback port.
                    Socket opened = new Socket(host, (usingFallbackport ? fallbackPort : port));
                    
                    // A stop, or a new connect, while the socket was opening leaves it to be
                    // closed here, under the lock that stop and connect take.
                    synchronized (this)
                    {
                        if (stopped || iThread != Thread.currentThread())
                        {
                            opened.close();
                            break;
                        }
                        socket = opened;
                        outStream = socket.getOutputStream();
                        inStream = socket.getInputStream();

                        // now connected to the server
                        socketState = CONNECTED;
                    }
                    
                    // connected to the socket
                    commsSys.onSocketConnect((usingFallbackport ? fallbackPort : port), usingFallbackport);
                }
                catch (SecurityException se)
                {
                    // no permission at all
                    handleException(ErrorCodes.ERROR_CONNECT_REQUIRED);
                }
                catch (IOException ioexc)
                {
                    // try the fallback port next
                    if (usingFallbackport)
                    {
                        // connection could not be opened
                        handleException(ErrorCodes.ERROR_SOCKET_CONNECT);
                    }
                    else
                    {
                        // The state stays CONNECTING, so the loop tries again on the fallback
                        // port. Only a failure there is reported, as -201.
                        usingFallbackport = true;
                    }
                }

                // yield
                Thread.yield();
                break;
             }

            case CONNECTED :
            {
                try
                {
                    // has any data come in
                    int iBytesAvailable = inStream.available();

                    if (iBytesAvailable > 0)
                    {
                        // Reads no more than is available and no more than the buffer holds, so
                        // this read should not block.
                        iBytesReceived = inStream.read(tcpBuffer, 0, Math.min(iBytesAvailable, tcpBuffer.length));

                        if (iBytesReceived == -1)
                        {
                            // connection lost
                            throw new BiNuException(ErrorCodes.ERROR_SOCKET_END_OF_STREAM_DETECTED);
                        }
                    }
                    else
                    {
                        // block until something comes in - at least one byte
                        iBytesReceived = inStream.read(tcpBuffer, 0, 1);

                        // if we have read -1, the socket has been closed
                        if (iBytesReceived == -1)
                        {
                            // connection lost
                            throw new BiNuException(ErrorCodes.ERROR_SOCKET_END_OF_STREAM_DETECTED);
                        }
                    }

                    // deal with the bytes received
                    commsSys.onSocketReceive(tcpBuffer, iBytesReceived);
                }
                catch (IOException ioexc)
                {
                    // if stopped, or replaced by a later connect, and exception encountered,
                    // then means the socket has been closed due to the run flag being cleared
                    if (stopped || iThread != Thread.currentThread())
                    {
                        // The socket was closed on purpose, so handleException drops this code
                        // without reporting it.
                        handleException(ErrorCodes.ERROR_SOCKET_INTERRUPTED);
                    }
                    else
                    {
                        // the socket has become disconnected without us asking
                        // it to
                        handleException(ErrorCodes.ERROR_SOCKET_RX);
                    }
                }
                catch (OutOfMemoryError e)
                {
                    // a message has caused an out of memory error
                    commsSys.handleOutOfMemory(e);
                }
                catch (BiNuException be)
                {
                    handleException(be.getCode());
                }
                catch (Exception e)
                {
                    // no idea what has happened
                    handleException(ErrorCodes.ERROR_SOCKET_INTERRUPTED);
                }
                
                break;
            }
            }
        }
    }
    
    /************************************************************************
     * @see net.belralia.client.comms.ICommsSocket#shutDown()
     */
    public synchronized void shutDown()
    {
        // clean up the socket if connected
        if (isConnected())
        {
            // A socket that is not connected is left alone here, while stop always resets.
            disconnect();
        }
    }

    /************************************************************************
     * @see net.belralia.client.comms.ICommsSocket#stop()
     */
    public synchronized void stop()
    {
        _reset();
    }

    /************************************************************************
     * @see net.belralia.client.comms.ICommsSocket#transmit(byte[], int)
     */
    public synchronized void transmit(byte[] data, int dataLength)
    {
        // only attempt to send data if we have a valid connection
        if (socket != null && isConnected())
        {
            try
            {
                // write the data out on the networks
                outStream.write(data, 0, dataLength);

                // flush the output so the data is really sent - this is call that actually sends the data
                outStream.flush();
            }
            catch (Exception e)
            {
                // failed to write the data
                handleException(ErrorCodes.ERROR_SOCKET_TX);
            }
        }
    }
}
