package net.belralia.client.comms;

import net.belralia.client.AppParameters;
import net.belralia.client.Impression;
import net.belralia.client.SegmentBase;
import net.belralia.client.Statistics;
import net.belralia.client.Utilities;
import net.belralia.client.Version;
import net.belralia.client.comms.protocol.pup.PUPDictPacket;
import net.belralia.client.comms.protocol.pup.PUPPacket;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.client.comms.protocol.pup.PacketQueue;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;
import net.belralia.shared.ErrorCodes;

public class CommsSys implements ICommsSys 
{
  // ********************************* constants ****************************
  
  /* system state values */
  private static final int IDLE = 0;
  /**
   * Packets are processed only in RUNNING. In RESETTING and IDLE they are discarded after
   * unmarshalling, and in SHUTTING_DOWN incoming bytes are ignored before they reach the queue.
   */
  private static final int RUNNING = 1;
  private static final int RESETTING = 2;
  private static final int SHUTTING_DOWN = 3;
  
  /** The number of fields in an entry in the ping packet data store */
  private static final int SERVER_BANDWIDTH_FIELD_COUNT = 2;
    
  // ************************* member variables *****************************
  
  /** The host we are to connect to */
  private String host;
  
  /** The port we are to connect to */
  private int port;
  
  /** A fallback port passed on to the socket */
  private int fallbackPort;
  
  /** The thread priority to use for the comms threads */
  private int threadPriority;
  
  /** The name of the class used to implement the client socket used to 
      communicate with the server */
  private String socketClassName;
  
  /** The observer to be made aware of events */
  private ICommSysObserver observer;
  
  /** The object that assembles incoming packets */
  private StreamAssembler assembler;
  
  /** The transmitter */
  private Transmitter transmitter;
  
  /** The socket implementation used to communicate with the server */
  private ICommsSocket socket;
  
  /** The current state of the object */
  private volatile int state;
  
  /** Time the last (or current) session started */
  private long currentSessionStart;
    
  /** Server ping request IDs, each followed by the session relative time at
      which it was received. */
  private int[] serverPingPackets;
  
  /** Pointer to the insert position in serverPingPackets. */
  private int insertPointerServerPings;
  
  /** A copy of the server ping packet data for when sending server updates */
  private int[] pingPacketsCopy;
  
  /** An array holding the bytes of the HTTP response */
  private byte[] httpResponseBytes;
  
  /** The number of bytes of the HTTP response received so far */
  private int cntHttpResponseBytesRx;
    
  /** Flag that indicates whether we received the HTTP response from the server */
  private boolean receivedHTTPResponse;
  
  // **************************** constructors ******************************
  
  /**
   * Creates a new instance of CommsSys
   */
  public CommsSys(final String host,
                  final int port,
                  final int fallbackPort,
                  final int threadPriority,
                  final String socketClassName,
                  final ICommSysObserver observer) 
  {
    // save variables
    this.host = host;
    this.port = port;
    this.fallbackPort = fallbackPort;
    this.threadPriority = threadPriority;
    this.socketClassName = socketClassName;
    this.observer = observer;
    
    // ensure system state is consistent
    this.state = IDLE;
    
    // set up packet assembler
    this.assembler = new StreamAssembler(this);
  }
  
  // ************************* general methods ******************************
  
  /**
   * Processes the bytes received from the server, counting and processing
   * every complete packet that becomes available.
   */
  private synchronized void _processBytes(final byte[] data, 
                                                final int dataLength) 
                                                throws BiNuException, OutOfMemoryError, Exception
  {
    // add them to the packet queue
    PacketQueue.addBytes(data, dataLength);
    
    // check memory state unless we're in the process of resetting
    if (this.state != RESETTING)
    {
      // The memory check is skipped while resetting. This lets a reset drain incoming bytes
      // without raising an out-of-memory report.
      Utilities.checkForOOM();
    }
    
    // process available bytes
    for (;;)
    {
      // try to extract a complete packet from the packet queue
      PUPPacket packet = PacketQueue.getPacket();
      // A null packet means the queued bytes do not yet form a whole packet. The leftover bytes
      // stay in the queue for the next call.
      if (packet==null)
      {
        // no packet available to be processed, so exit the loop
        break;
      }
      
      // update number of packets received
      Statistics.numberPacketsReceived++;
      
      // process the complete packet
      this.processPacket(packet);
    }
    
  }
  
  /**
   * Adds the details of a ping sent by the server to the collection used for
   * determining server bandwidth available.
   */
  private synchronized void addToServerPingQueue(final int sequenceId)
  {
    // add the packet ID to the collection
    this.serverPingPackets[insertPointerServerPings++] = sequenceId;
    
    // add the current time to the collection (relative to the current sessionStart
    int currentTimeRelative = (int) (System.currentTimeMillis() - currentSessionStart);
    // The relative time is truncated to int, so it is only meaningful for sessions shorter than
    // Integer.MAX_VALUE milliseconds, about 24.8 days.
    this.serverPingPackets[insertPointerServerPings++] = currentTimeRelative;
    
    // if the insert pointer has reached the end then reset it to the start
    if (this.insertPointerServerPings == this.serverPingPackets.length)
    {
        // The ring wraps only when the pointer lands exactly on the length. That holds because
        // each call adds exactly two ints and the length is a multiple of
        // SERVER_BANDWIDTH_FIELD_COUNT. Once the ring is full, the oldest entry is overwritten
        // without notice.
        this.insertPointerServerPings = 0;
    }
  }
  
  // ************************* packet received methods **********************
  
  /**
   * Called when the system receives a packet that dictates that the current
   * segment/impression on the backstack should be returned to.
   */
  private void backStackReceived() throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.backStackReceived();
    }
  }
  
  /**
   * Raised when a component (impression, segment, etc.) end notification is 
   * received from the server.
   */
  private void componentEndReceived(final PUPCommsPacket packet) 
                                    throws BiNuException
  {
    // The finally block returns the packet on every path, including an unknown marker type and a
    // state other than RUNNING.
    try
    {
      // trap for running state
      if (this.state==RUNNING)
      {
        // switch according to end marker type
        switch (packet.iInt0)
        {
          case ClientEnumerations.COMPONENT_IMPRESSION:
          {
            // For an impression end, the second integer is passed on as the second segment ID.
            int impressionId = packet.iInt1;
            int secondSegmentId = packet.iInt2;
            
            // complete the impression in the start segment
            assembler.impressionCompleted(impressionId, secondSegmentId);
            break;
          }
          // segment types
          case ClientEnumerations.COMPONENT_DISPLAY_SEG:
          case ClientEnumerations.COMPONENT_MENU_SEG:
          case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
          case ClientEnumerations.COMPONENT_SCROLL_AREA:
          case ClientEnumerations.COMPONENT_SCROLL_BAR:
          case ClientEnumerations.COMPONENT_EXTERNAL:
          case ClientEnumerations.COMPONENT_REPLACEMENT:
          {
            int segmentId = packet.iInt1;
    
            // complete the segment
            assembler.segmentCompleted(segmentId);
            break;
          }
          default:
          {
            // raise an exception with information about the anomaly
            throw new BiNuException(ErrorCodes.ERROR_INVALID_COMPONENT_END_SUB_TYPE);
          }
        }
      }
    }
    finally
    {
      // return the packet
      PUPUnMarshaller.returnPacket(packet);
    }
  }
  
  /**
   * Raised when a component (impression, segment, etc.) start notification is 
   * received from the server.
   */
  private void componentStartReceived(final PUPRawPacket packet) 
                                    throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // switch according to start marker type
      switch (packet.iSubType)
      {
        case ClientEnumerations.COMPONENT_IMPRESSION:
        {
          assembler.impressionStarted(packet);
          break;
        }
        // segment types
        case ClientEnumerations.COMPONENT_DISPLAY_SEG:
        case ClientEnumerations.COMPONENT_MENU_SEG:
        case ClientEnumerations.COMPONENT_TXTENTRY_SEG:
        case ClientEnumerations.COMPONENT_SCROLL_AREA:
        case ClientEnumerations.COMPONENT_SCROLL_BAR:
        case ClientEnumerations.COMPONENT_EXTERNAL:
        case ClientEnumerations.COMPONENT_REPLACEMENT:
        {
          assembler.segmentStarted(packet);
          break;
        }
        default:
        {
          // raise an exception with information about the anomaly
          throw new BiNuException(ErrorCodes.ERROR_INVALID_COMPONENT_START_SUB_TYPE);
        }
      }
    }
  }
  
  /**
   * Called when the system receives a control command.
   */
  private void controlCommandReceived(final PUPCommsPacket packet) throws BiNuException
  {
    // extract details
    int commandType = packet.iSubType;
    // The fields are read before the packet goes back to the unmarshaller, so the values stay
    // valid after the packet is reused. The packet is returned even when the state is not RUNNING,
    // so packets are not lost to the pool.
    int value = packet.iInt0;
    
    // return the packet
    PUPUnMarshaller.returnPacket(packet);
    
    // trap for running state
    if (this.state==RUNNING)
    {
      // switch according to command type
      switch (commandType)
      {
        case 0: // ping reply
        {
          // notify the observer
          observer.pingReplyReceived(value);
          break;
        }
        case 1: // location request
        {
          // notify the observer
          observer.locationRequestReceived();
          break;
        }
        case 2: // status request
        {
          // notify the observer
          observer.statusRequestReceived();
          break;
        }
        case 3: // ping request
        {
          // add the packet id to the server ping packet queue
          addToServerPingQueue(value);
          break;
        }
        default:
        {
          // raise an exception with informaiton about the anomaly
          throw new BiNuException(ErrorCodes.ERROR_INVALID_CONTROL_COMMAND_TYPE);
        }
      }
    }
  }
  
  /**
   * Called when the system receives a dictionary from the server.
   */
  private void dictionaryReceived(final PUPDictPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.dictionaryReceived(packet);
    }
  }
  
  /**
   * Called when the system receives an artifact definition from the server.
   */
  private void geometryDefinitionReceived(final PUPRawPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the assembler
      assembler.geometryDefinitionReceived(packet);
    }
  }
  
  /**
   * Called when the system receives a glyph from the server.
   */
  private void glyphReceived(final PUPRawPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.glyphReceived(packet);
    }
  }
  
  /**
   * Called when the system receives impression push notification.
   */
  private void impressionPushReceived(final PUPCommsPacket packet) 
                                      throws BiNuException, Exception
  {
    // extract the parameter values
    int impressionId = packet.iInt0;
    int impressionTextLength = packet.iInt1;
    String impressionText = null;
    
    try
    {
      // extract the impression text
      if (impressionTextLength > 0)
      {
          // Text counts as present only if the first string is non-null and not blank after
          // trimming. If it is missing, the length is forced to 0 so the observer never gets a
          // positive length with null text.
          if (packet.iStrings != null && packet.iStrings.length!=0 && 
              packet.iStrings[0]!=null && packet.iStrings[0].trim().length()!=0)
          {
              String raw = packet.iStrings[0].trim();
              impressionText = raw;
          }
          else
          {
              // The server-supplied length is otherwise passed through unchanged. It is not
              // checked against the trimmed string's actual length.
              impressionTextLength = 0;
          }
      }
    } 
    finally
    {
      // return the packet
      PUPUnMarshaller.returnPacket(packet);
    }
    
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.impressionPushReceived(impressionId, impressionTextLength, 
                                      impressionText);
    }
  }
  
  /**
   * Called when the client receives a login reply packet.
   */
  private void loginReplyReceived(final PUPCommsPacket packet) throws BiNuException
  {
    // extract packet fields
    int result = packet.iInt0;
    int resetType = packet.iInt1;
    long loadBalanceId = packet.iLong0;
    int initialImpressionId = packet.iInt5;
    byte ltsVersion = packet.iByte0;
    short ltsThreshold = packet.iShort0;
    
    // return packet
    PUPUnMarshaller.returnPacket(packet);
    
    // check sessions state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.loginReplyReceived(result, resetType, loadBalanceId, initialImpressionId,
                                  ltsVersion, ltsThreshold);
    }
  }
  
  /**
   * Called when the system receives a navigation map from the server.
   */
  private void navMapReceived(final PUPRawPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the assembler
      assembler.navMapReceived(packet);
    }
  }
  
  /**
   * Processes received bytes while recording read statistics.
   */
  private synchronized void onSocketReceiveDelegate(final byte[] data, 
                                                    final int dataLength) throws BiNuException, Exception, OutOfMemoryError
  {
      // Bytes are counted before processing, so they are recorded even when processing throws. The
      // read count and read time are updated only when processing succeeds.
      Statistics.numberBytesReceived += dataLength;

      long startTime = System.currentTimeMillis();

      _processBytes(data, dataLength);

      long timeTaken = System.currentTimeMillis() - startTime;
      Statistics.numberCommsReads += 1;
      Statistics.totalTimeCommsReads += timeTaken;
  }
  
  /**
   * Called when the system receives a parameter command.
   */
  private void parameterCommandReceived(final PUPCommsPacket packet) throws BiNuException
  {
    // extract details
    int commandType = packet.iInt0;
    int parameterId = packet.iInt1;
    int parameterValue = packet.iInt3;
    
    // return the packet
    PUPUnMarshaller.returnPacket(packet);
    
    // trap for running state
    if (this.state==RUNNING)
    {
      // switch according to command type
      switch (commandType)
      {
        case ClientEnumerations.PARAM_SUB_TYPE_SET:
        {
          // notify the observer
          observer.newParameterValueReceived(parameterId, parameterValue);
          break;
        }
        case ClientEnumerations.PARAM_SUB_TYPE_GET:
        {
          // notify the observer
          observer.parameterQueryReceived(parameterId);
          break;
        }
        default:
        {
          // raise an exception with informaiton about the anomaly
          throw new BiNuException(ErrorCodes.ERROR_INVALID_PARAMETER_COMMAND_TYPE);
        }
      }
    }
  }
  
  /**
   * Called when the system receives a payload packet from the server.
   */
  private void payloadPacketReceived(final PUPPayloadPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
        // notify the assembler
        assembler.payloadPacketReceived(packet);
    }
  }
  
  /**
   * Dispatches a complete packet according to its type code.
   * 
   * @param packet the received packet to be processed by the system
   */
  private void processPacket(final PUPPacket packet) throws BiNuException, OutOfMemoryError, Exception
  {    
    //
    // switch according to the packet type
    //
    switch (packet.iTypeCode)
    {
      // application packets
      case 0:
        payloadPacketReceived((PUPPayloadPacket) packet);
        break;
      case 1:
        glyphReceived((PUPRawPacket) packet);
        break;
      case 2:
        dictionaryReceived((PUPDictPacket) packet);
        break;
      case 3:
        segmentArtifactReceived((PUPRawPacket) packet);
        break;
      case 4:
        // A back-stack packet carries no fields that are used here, and it is not returned to the
        // unmarshaller.
        backStackReceived();
        break;
      case 5:
        controlCommandReceived((PUPCommsPacket) packet);
        break;
      case 6:
        geometryDefinitionReceived((PUPRawPacket) packet);
        break;
      case 7:
        navMapReceived((PUPRawPacket) packet);
        break;
      case 8:
        componentStartReceived((PUPRawPacket) packet);
        break;
      case 9:
        loginReplyReceived((PUPCommsPacket) packet);
        break;
      case 10:
        resetPacketReceived((PUPCommsPacket) packet);
        break;
      case 11:
        impressionPushReceived((PUPCommsPacket) packet);
        break;
      case 12:
        parameterCommandReceived((PUPCommsPacket) packet);
        break;
      case 14:
        statisticCommandReceived((PUPCommsPacket) packet);
        break;
      case 15:
        componentEndReceived((PUPCommsPacket) packet);
        break;
      default:
        // raise an exception with informaiton about the anomaly
        throw new BiNuException(ErrorCodes.ERROR_INVALID_PACKET_TYPE);
    }
  }
  
  /**
   * Called when the client receives a reset packet.
   */
  private void resetPacketReceived(final PUPCommsPacket packet) throws BiNuException
  {
    // extract packet fields
    boolean request = packet.iBool0;
    int resetAction = packet.iInt0;
    
    // return packet
    PUPUnMarshaller.returnPacket(packet);
    
    // switch according to command type
    if (request==false)
    {
      // notify the observer
      observer.resetAcknowledgementReceived();
    }
    else
    {
      // trap for running state
      if (this.state==RUNNING)
      {
        // notify the observer
        observer.resetCommandReceived(resetAction);
      }
    }
  }
  
  /**
   * Called when the system receives a segment artifact from the server.
   */
  private void segmentArtifactReceived(final PUPRawPacket packet) throws BiNuException
  {
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the assembler
      assembler.segmentArtifactReceived(packet);
    }
  }
  
  /**
   * Called when the client receives a statistic command.
   */
  private void statisticCommandReceived(final PUPCommsPacket packet) throws BiNuException
  {
    // extract packet fields
    int statisticId = packet.iInt0;
    
    // return packet
    PUPUnMarshaller.returnPacket(packet);
    
    // trap for running state
    if (this.state==RUNNING)
    {
      // notify the observer
      observer.statisticQueryReceived(statisticId);
    }
  }
  
  // ************************* public methods *******************************

  /**
   * Raised when a packet enclosing audio payloads is received from the server.
   */
  public void audioPayloadReceived(final PUPPayloadPacket packet) 
                                   throws BiNuException
  {
    // notify the observer
    observer.audioPayloadReceived(packet);
  }
  
  /**
   * After a reset has occurred, the comms thread can be enabled do allow packets
   * to be received and processed again.
   */
  @Override
  public void completeSystemReset()
  {
    // update system state to active
    this.state = RUNNING;
  }

    /**
   * Handles an exception in the comms system.
   *
   * @param e The exception that was thrown.
   */
    public void handleException(final Exception e)
    {
      // notify the observer
    observer.commsExceptionRaised(e);
    }
  
    /**
   * Handles an exception in the comms system.
   *
   * @param e The exception that was thrown.
   */
    public void handleException(final BiNuException e)
    {
      // notify the observer
    observer.commsExceptionRaised(e);
    }
    
  /**
   * Handles out of memory conditions in the comms system.
   * 
   * @param e The out of memory error that has been thrown.
   */
  public void handleOutOfMemory(final OutOfMemoryError e)
  {
    // notify the observer
    observer.commsSysOutOfMemory(e);
  }
  
  /**
   * Raised when a packet enclosing image payloads is received from the server.
   */
  public void imageReceived(final PUPPayloadPacket packet) 
                            throws BiNuException
  {
    // notify the observer
    observer.imageReceived(packet);
  }
  
  /**
   * Used by the segment interpreter to notify the observer that an impression
   * has been received and is ready to be displayed.
   */
  public void impressionReceived(final Impression impression) 
                                 throws BiNuException
  {
    // notify the observer
    observer.impressionReceived(impression);
  }
  
  /**
   * Returns true if the comms system is currently shutting down.
   */
  public boolean isShuttingDown()
  {
    return this.state == SHUTTING_DOWN;
  }
  
  /**
   * Accepts a comms message; such messages are not logged.
   * 
   * @param sourceClass the class the message originated in
   * @param message the message
   */
    public void logCommsMessage(final String sourceClass,
                                final String message) 
    {
    }
  
  /**
   * Called when an attempt is made to connect to a server.
   */
  public void onConnectAttemptStarted()
  {
    // initialise variables used to wait for the HTTP response received just 
    // after the socket connect is completed
    this.receivedHTTPResponse = false;
    // The buffer is sized to the exact response expected, so exactly that many bytes are taken
    // from the stream before packet processing starts.
    this.httpResponseBytes = new byte[ClientEnumerations.HTTP_LOGIN_RESPONSE.length()];
    this.cntHttpResponseBytesRx = 0;
    
    // notify the observer
    observer.onConnectAttemptStarted();
  }
  
  /**
   * Raised when a socket has completed a connection successfully.
   */
  public void onSocketConnect(final int port, final boolean usingFallbackPort)
  {
    // notify the observer
    observer.connectedToServer(port, usingFallbackPort);
  }
  
  /**
   * Raised when a socket has closed its connection successfully.
   */
  public void onSocketDisconnect()
  {
    // notify the observer
    observer.disconnectedFromServer();
  }
  
  /**
   * Raised whena fatal error occurs on an socket.
   */
  public void onSocketError(final BiNuException e)
  {
    // report the error to the observer
    observer.commsExceptionRaised(e);
  }
  
  /**
   * Called when the system receives data from a client socket. The expected
   * HTTP response is consumed first, after which data is processed as packets.
   * This never throws; all exceptions and out of memory errors are reported to
   * the observer.
   * 
   * @param data the received bytes
   * @param dataLength the number of bytes received
   */
  public synchronized void onSocketReceive(final byte[] data, 
                                           final int dataLength)
  {
    // Every throwable path ends in an observer call, so socket threads calling this never see an
    // exception. Bytes that arrive while shutting down are dropped without notice.
    try
    {
        // make sure the system is not shutting down
      if (this.state != SHUTTING_DOWN)
      {
        // process the request as normal
        if (this.receivedHTTPResponse)
        {
          this.onSocketReceiveDelegate(data, dataLength);
        }
        else
        {
          // work out how many bytes are to be copied
          int cntBytes = this.httpResponseBytes.length - 
                         this.cntHttpResponseBytesRx;
          // A single read may hold only part of the HTTP response. The bytes build up across calls
          // until the fixed-length buffer fills, and only then is the response checked.
          if (dataLength < cntBytes)
          {
            // reduce the byte count down to the number of bytes available
            cntBytes = dataLength;
          }
          
          // copy the bytes from the input array to the response bytes array
          System.arraycopy(data, 0, httpResponseBytes,
                           this.cntHttpResponseBytesRx, cntBytes);
          this.cntHttpResponseBytesRx += cntBytes;
          
          // test if we've received the expected number of bytes
          if (this.cntHttpResponseBytesRx == this.httpResponseBytes.length)
          {
            // get the response to the HTTP request as a string
            String httpResponse = new String(httpResponseBytes, 0, 
                                             httpResponseBytes.length, "US-ASCII");
            
            // check it against the expected response string
            // The match ignores case and surrounding whitespace, but the length is fixed. A
            // response of any other length either waits for more bytes or leaves packet bytes in
            // the buffer, and in the latter case this check fails.
            if (httpResponse.trim().equalsIgnoreCase(ClientEnumerations.HTTP_LOGIN_RESPONSE.trim())==false)
            {
              // raise an exception
              throw new BiNuException(ErrorCodes.ERROR_INVALID_HTTP_LOGIN_RESPONSE,
                                      httpResponse);
            }
            
            // we're fine, so set the flag to avoid this processing
            this.receivedHTTPResponse = true;
            
            // clear the byte count
            this.cntHttpResponseBytesRx = 0;
            
            // just in case we put a reference anywhere... clear the array
            this.httpResponseBytes = null;
            
            // process any remaining bytes concerning to this attempt
            int remainingBytes = dataLength - cntBytes;
            if (remainingBytes > 0)
            {
              byte[] remainingData = new byte[remainingBytes];
              System.arraycopy(data, cntBytes, remainingData, 0, 
                               remainingData.length);
              
              // process the remaining data
              this.onSocketReceiveDelegate(remainingData, remainingData.length);
            }
          }
        } 
      }
    }
    catch (OutOfMemoryError e)
    {
      // notify the observer
      observer.commsSysOutOfMemory(e);
    }
    catch (BiNuException e)
    {
      // notify the observer
      observer.commsExceptionRaised(e);
    }
    catch (Exception e)
    {
      // report the error to the observer
      observer.commsExceptionRaised(e);
    }  
  }
  
  /**
   * Processes the given bytes unless the system is shutting down. This never
   * throws an exception; all errors are reported to the observer.
   */
  public synchronized void processBytes(final byte[] data, 
                                        final int dataLength)
  {
    // Unlike onSocketReceive, this skips the HTTP response check and the read statistics and feeds
    // bytes straight into packet processing.
    try
    {
        // make sure the system is not shutting down
        if (this.state != SHUTTING_DOWN)
        {
            this._processBytes(data, dataLength);
        }
    }
    catch (OutOfMemoryError e)
    {
      // notify the observer
      observer.commsSysOutOfMemory(e);
    }
    catch (BiNuException e)
    {
      // notify the observer
      observer.commsExceptionRaised(e);
    }
    catch (Exception e)
    {
      // report the error to the observer
      observer.commsExceptionRaised(e);
    }
  }
  
  /**
   * Raised by the assembler when a segment has been assembled and needs to
   * be processed by the interpreter.
   */
  public void segmentReceived(final SegmentBase segment)
                              throws BiNuException
  {
    // notify the observer
    observer.segmentReceived(segment);
  }
  
  /**
   * Sends a request to the server for the dumping of the backstack.
   * @param impressionId the ID of the current impression.
   */
  @Override
  public void sendBackStackRequest(final int impressionId) throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestBackStack(impressionId);
  }
  
  /**
   * Sends a notification of navigation to the browser from a segment.
   * @param segmentId the ID of the segment that opened the browser
   */
  @Override
  public void sendBrowserNavigationNotification(final int segmentId) throws BiNuException
  {
    // send the message (browser navigation mode)
    this.transmitter.sendNavNotification(segmentId, ClientEnumerations.NAV_NOTIFY_BROWSER, false);
  }
  
  /**
   * Sends a request for a set of dictionaries.
   * @param count the number of IDs to request.
   * @param dictionaryIds IDs of the dictionaries to return.
   */
  @Override
  public void sendDictionaryRequests(final int count, 
                                     final short[] dictionaryIds)
                                     throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestDictionaries(count, dictionaryIds);
  }
  
  /**
   * Sends an error notification to the server.
   *
   * @param errorCode The error's code.
   * @param sourceClass The name of the class the message originated from.
   * @param message The error message.
   */
    @Override
    public void sendErrorNotification(final int errorCode, 
                                      final String sourceClass, 
                                      final String message)
    {
        // send an error packet to the server
    transmitter.sendErrorNotification(errorCode, sourceClass, message);
    }
  
  /**
   * Sends a request for a set of glyphs.
   * @param count the number of IDs to request.
   * @param glyphIds IDs of the glyphs to return.
   */
  @Override
  public void sendGlyphRequests(final int count, 
                                final short[] glyphIds)
                                throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestGlyphs(count, glyphIds);
  }
  
  /**
   * Sends a notification of navigation to an impression.
   *
   * @param impressionId the ID of the impression.
   * @param isBackRequest true if the impression was reached by going back.
   */
  @Override
  public void sendImpressionNavigationNotification(final int impressionId, 
                                                   final boolean isBackRequest)
                                                   throws BiNuException
  {
    // send the message (impression navigation mode)
    this.transmitter.sendNavNotification(impressionId, ClientEnumerations.NAV_NOTIFY_IMPRESSION, 
                                         isBackRequest);
  }
  
  /**
   * Sends an impression request to the server.
   * @param impressionId the ID of the impression to return. 
   * @param isBackRequest true if the request goes back.
   */
  @Override
  public void sendImpressionRequest(final int impressionId,
                                    final boolean isBackRequest)
                                    throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestImpression(impressionId, isBackRequest);
  }
  
  /**
   * Sends a LTS reset notification to the server.
   */
    @Override
    public void sendLTSResetNotification() throws BiNuException
    {
        this.transmitter.sendLTSResetNotification(ClientEnumerations.LTS_RESET_RSN_STORE_FULL);
    }

    /**
   * Sends geographical location information to the server.
   * @param latitude the device's current latitude in degrees.
   * @param longitude the device's current longitude in degrees.
   */
  @Override
  public void sendLocationInfo(final double latitude, 
                               final double longitude) throws BiNuException
  {
    this.transmitter.sendLocationInfo(latitude, longitude);
  }
  
  /**
   * Sends the pre-login HTTP request followed by the login packet.
   */
  @Override
  public void sendLogin(final String serverAddress,
                        final long deviceId,
                        final long loadBalanceId,
                        final int applicationId,
                        final boolean freshLogin,
                        final int screenWidth,
                        final int screenHeight,
                        final int glyphCount,
                        final boolean supportsJPEG,
                        final boolean firstRenderMissed,
                        final int coreMajorVersion,
                        final int coreMinorVersion,
                        final int coreBuildVersion,
                        final byte ltsVersion,
                        final int ltsThresholdId,
                        final String timeZoneId,
                        final int timeZoneOffset,
                        final long clientTime,
                        final String platformIdentity,
                        final String homePageUrl,
                        final String startPageUrl,                                           
                        final boolean supportsLocation,
                        final boolean withReset,
                        final String supportedAudioTypes,
                        final long lastLongitude,
                        final long lastLatitude,
                        final boolean hasJAD,
                        final String userAgent,
                        final String downloadSource,
                        final short initialImpressionId,
                        final boolean hasLocalFileAccess,
                        final String supportedVideoTypes)
                        throws BiNuException
  {
    // send PRE_LOGIN packet using HTTP
    transmitter.sendPreLoginHTTP(serverAddress, loadBalanceId);
    
    // send the login packet
    this.transmitter.login(serverAddress,
                           Version.CORE_PLATFORM_PROTOCOL_VERSION,
                           deviceId,
                           loadBalanceId,
                           applicationId,
                           freshLogin,
                           screenWidth,
                           screenHeight,
                           glyphCount,
                           supportsJPEG,
                           firstRenderMissed,
                           coreMajorVersion,
                           coreMinorVersion,
                           coreBuildVersion,
                           ltsVersion,
                           ltsThresholdId,
                           timeZoneId,
                           timeZoneOffset,
                           clientTime,
                           platformIdentity,
                           homePageUrl,
                           startPageUrl,
                           supportsLocation,
                           withReset,
                           supportedAudioTypes,
                           lastLongitude,
                           lastLatitude,
                           hasJAD,
                           userAgent,
                           downloadSource,
                           initialImpressionId,
                           120000,
                           hasLocalFileAccess,
                           supportedVideoTypes);
  }
  
  /**
   * Sends a logout notification to the server.
   */
  @Override
  public void sendLogout() throws BiNuException
  {
    // test the current state of the transmitter
    if (this.state!=IDLE)
    {
      // Logout is skipped only in IDLE, which is the state before the first start. After
      // stopSystem the state is SHUTTING_DOWN, so logout is still attempted through the stopped
      // transmitter.
      this.transmitter.logout();
    }
  }
  
  /**
   * Sends a request to the server to change the value of a parameter.
   * @param parameterId the ID of the parameter to be set.
   * @param value the value.
   */
  @Override
  public void sendParameter(final int parameterId, final int value) throws BiNuException
  {
    this.transmitter.sendParameter(parameterId, value);
  }
  
  /**
   * Sends a request for a set of payloads
   * @param count the number of IDs to request.
   * @param payloadIds IDs of the payloads to return.
   */
  @Override
  public void sendPayloadRequests(final int count, 
                                  final short[] payloadIds) throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestPayloads(count, payloadIds);
  }

  /**
   * Sends a ping request to the server, together with any recorded server
   * ping entries.
   * @param pingId the ping's sequence number. 
   */
  @Override
  public void sendPingRequest(final int pingId) throws BiNuException
  {
    // number of entries copied; each entry holds two values
    int cntRawValues = 0;
    int copyIndex = 0;
    
    // Both ring scans run under the same lock as addToServerPingQueue, so a ping recorded mid-copy
    // cannot tear an entry. Each copied slot is zeroed so an entry is reported to the server once
    // only; a request ID of zero is therefore indistinguishable from an empty slot and is never
    // sent.
    synchronized(this)
    {
        // add the remaining available packet information to the copied collection    
        for (int i = insertPointerServerPings; i < this.serverPingPackets.length; i += 2)
        {
            if (this.serverPingPackets[i] != 0)
            {
                // add elements to the copied array
                this.pingPacketsCopy[copyIndex++] = this.serverPingPackets[i];
                this.serverPingPackets[i] = 0;
                this.pingPacketsCopy[copyIndex++] = this.serverPingPackets[i + 1];
                this.serverPingPackets[i + 1] = 0;

                // This counts entries, not ints, despite the name. Two copied entries give a count
                // of 2 and four ints in pingPacketsCopy.
                cntRawValues++;
            }
        }

        // add the preceding available packet information to the copied collection    
        for (int i = 0; i < insertPointerServerPings; i += 2)
        {
            if (this.serverPingPackets[i] != 0)
            {
                // add elements to the copied array
                this.pingPacketsCopy[copyIndex++] = this.serverPingPackets[i];
                this.serverPingPackets[i] = 0;
                this.pingPacketsCopy[copyIndex++] = this.serverPingPackets[i + 1];
                this.serverPingPackets[i + 1] = 0;

                cntRawValues++;
            }
        }
    }
    
    // get the relative time for when the new ping packet is sent
    int newRelativeTime = (int) (System.currentTimeMillis() - currentSessionStart);
    
    // With nothing recorded, no array is passed and the field count is -1. Otherwise the shared
    // copy array is handed over, and only its first cntRawValues * SERVER_BANDWIDTH_FIELD_COUNT
    // ints are fresh; later slots may hold values from an earlier send.
    if (cntRawValues == 0)
    {
        this.transmitter.sendPingRequest(pingId, newRelativeTime, 
                                         0, null, -1);
    }
    else
    {
        this.transmitter.sendPingRequest(pingId, newRelativeTime, 
                                         cntRawValues, this.pingPacketsCopy, 
                                         SERVER_BANDWIDTH_FIELD_COUNT);
    }
  }
  
  /**
   * Sends a notification of navigation to a popup.
   *
   * @param popupId the ID of the popup's segment.
   */
  @Override
  public void sendPopupNavigationNotification(final int popupId)
                                              throws BiNuException
  {
    // send the message (popup navigation mode)
    this.transmitter.sendNavNotification(popupId, ClientEnumerations.NAV_NOTIFY_POPUP, false);
  }
  
  /**
   * Sends a reset notification to the server
   */
  @Override
  public void sendResetNotification(final int action, final int reason) throws BiNuException
  {
    this.transmitter.sendResetNotification(action, reason);
  }
  
  /**
   * Sends a request for a set of segments.
   * @param count the number of IDs to request.
   * @param segmentIds IDs of the segments to return.
   */
  @Override
  public void sendSegmentRequests(final int count, 
                                  final short[] segmentIds) throws BiNuException
  {
    // instruct the transmitter to send
    transmitter.requestSegments(count, segmentIds);
  }
  
  /**
   * Sends a notification of size change to the server.
   */
  @Override
  public void sendSizeChangedNotification(final int width, final int height) 
                                          throws BiNuException
  {
    // send the message
    this.transmitter.sendSizeChangedNotification(width, height);
  }

  /**
   * Sends statistical information to the server.
   * 
   * @param statistics an array of statistic id, value pairs
   */
  @Override
  public void sendStatistics(final int[][] statistics) throws BiNuException
  {
    this.transmitter.sendStatistics(statistics);
  }

    /**
   * Sends a status to the server.
   * @param statusCode The reason for the status (STATUS_RSN_*).
   * @param values values for the status elements returned in the status reply.
   */
  @Override
  public void sendStatus(final int statusCode, final long[] values) throws BiNuException
  {
    this.transmitter.sendStatus(statusCode, values);
  }
  
  /**
   * Sends a data input submission to the server.
   *
   * @param entryId The ID of the text entry that the data relates to.
   * @param submitted True if the form was submitted.
   * @param miniCodes The miniCodes of the entered fields.
   * @param values The entered values.
   */
  @Override
  public void sendTextEntrySubmission(final int entryId,
                                      final boolean submitted,
                                      final byte[] miniCodes,
                                      final String[] values) throws BiNuException
  {
    this.transmitter.sendTextEntrySubmission(entryId,
                                             submitted,
                                             miniCodes,
                                             values);
  }
  
  /**
   * Starts the comms system. This creates and initialises the socket, starts
   * the transmitter and then initiates the socket connection. Errors are
   * reported to the observer.
   */
  @Override
  public synchronized void startSystem() throws BiNuException
  {
    // reset cache and packet queues
    PacketQueue.reset();
    // Queues and assembler state are cleared before the new socket exists, so no bytes from a
    // previous session can be assembled into the new one.
    assembler.reset();
    
    try
    {
      // rest the export data queue
      serverPingPackets = new int[AppParameters.MAX_SERVER_PING_PACKETS * SERVER_BANDWIDTH_FIELD_COUNT];
      pingPacketsCopy = new int[AppParameters.MAX_SERVER_PING_PACKETS * SERVER_BANDWIDTH_FIELD_COUNT];
      insertPointerServerPings = 0;

      // set the session start time
      currentSessionStart = System.currentTimeMillis();
      
      // make sure any existing socket is stopped before creating a new one
      if (socket!=null)
      {
        // shut it down
        socket.stop();
        
        // de-reference it
        socket = null;
      }
      
      // create a new client socket
      try
      {
        // The socket class is chosen by name at run time. It needs a public no-argument
        // constructor and must implement ICommsSocket. A missing class gives error -17, and any
        // other instantiation or cast failure gives -18.
        socket = (ICommsSocket) Class.forName(socketClassName).newInstance();
      }
      catch (ClassNotFoundException e)
      {
        throw new BiNuException(ErrorCodes.ERROR_SOCKET_IMPL_NOT_FOUND);
      }
      catch (Exception e)
      {
        throw new BiNuException(ErrorCodes.ERROR_SOCKET_IMPL_CREATION_FAILED);
      }
      
      // initialise the socket
      socket.initialise(this, host, port, fallbackPort, threadPriority);
      
      // make sure any existing transmitter is stopped before creating a new one
      if (transmitter!=null)
      {
        // stop the transmitter
        transmitter.stop();
            
        // de-reference it and allow it to be garbage collected
        transmitter = null;
      }
      
      // create a new transmitter
      transmitter = new Transmitter(this, socket);
    
      // set the system state to active
      this.state = RUNNING;
      
      // start the transmitter
      transmitter.start();
      
      // now start the socket
      socket.connect();
    }
    catch (OutOfMemoryError e)
    {
      // notify the observer
      observer.commsSysOutOfMemory(e);
    }
    catch (Exception e)
    {
      // report the error to the observer
      observer.commsExceptionRaised(e);
    }
  }
  
  /**
   * Clears the assembler and the transmitter's send queue if the system is
   * resetting.
   */
  @Override
  public synchronized void startSystemReset(int action, 
                                            int reason)
                                            throws BiNuException
  {
    // only act while the system is resetting
    if (this.state == RESETTING)
    {
      // clear the assembler and outgoing packet queue
      assembler.reset();
      // The transmitter is created only in startSystem, so this assumes startSystem has run before
      // a reset starts.
      transmitter.clearSendQueue();
    }
  }
  
  /**
   * Requests that the comms system is stopped. The packet queues are not
   * cleared.
   */
  @Override
  public synchronized void stopSystem()
  {
    // flag the system as shutting down
    this.state = SHUTTING_DOWN;
        
    // Either reference can still be null if stopSystem runs before startSystem has completed. The
    // packet queues are not cleared here; startSystem clears them on the next start.
    if (transmitter!=null)
    {
      // stop the transmitter
      transmitter.stop();
    }
    
    // stop the local comms system
    if (socket!=null)
    {
      // make sure the socket is shut down
      socket.shutDown();
    }
  }
  
  /**
   * Raised when a packet enclosing text payloads is received from the server.
   */
  public void textPayloadReceived(final PUPPayloadPacket packet) 
                                  throws BiNuException
  {
    // notify the observer
    observer.textPayloadReceived(packet);
  }
  
  /**
   * Prepares the Comms System to reset the BiNu system. Packets received while
   * in RESETTING mode are discarded and not processed by the system.
   */
  @Override
  public void tripReset()
  {
    // update system state to resetting
    this.state = RESETTING;
  }
}
