package net.belralia.client;

import net.belralia.client.comms.protocol.pup.PUPPageStartPacket;
import net.belralia.client.comms.protocol.pup.PUPRawPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ClientEnumerations;

public class Impression extends Component
{   
   public int iImpressionSubType = 0;
   public int iX;
   public int iY;
   public boolean iExpiresOnUse;
   public boolean iHasExpired;
   public boolean iIsBackRequest;

   
   // Segment details
   private PUPPageStartPacket startPacket;

   /**
    * Construct a new Impression and specify its id.
    * 
    * @param impId impression identifier
    */
   public Impression( int impId)
   {  
      super( ClientEnumerations.COMPONENT_IMPRESSION);
      iId = impId;
      iExpiresOnUse = false;
      iHasExpired = false;
   }

   /**
    * Construct an Impression with details from raw file data. 
    *
    * @param iStartPacketRaw Raw page start packet data
    * @throws BiNuException
    */
   public Impression( PUPRawPacket iStartPacketRaw) 
   throws BiNuException
   {
      super( ClientEnumerations.COMPONENT_IMPRESSION);
      this.iStartPacketRaw = iStartPacketRaw;

      // This constructor inflates into a local, leaving the startPacket field null until prepare()
      // fills it.
      PUPPageStartPacket startPacket = (PUPPageStartPacket) iStartPacketRaw.inflate();
      iId = startPacket.iId;
      iIsBackRequest = startPacket.iIsBackRequest;

      iExpiresOnUse = startPacket.iExpiresOnUse;
      iHasExpired = false;
   }

   /**
    * Get the Impression's data in a byte array.
    * 
    * @return always null
    */
   public byte[] getBytes() throws BiNuException
   {
    return null;
   }

   /**
    * Return the segment information for the Impression
    * 
    * @return the segment information
    */
   public int[] getSegmentInfo()
   {
      // Null until prepare() has run; calling it first throws a NullPointerException.
      return this.startPacket.iSegs;
   }
   
   public PUPPageStartPacket getStartPacket()
   {
      return startPacket;
   }
   
   /**
    * @see Component#load(byte[])
    */
   public void load( byte[] bytes)
   throws BiNuException
   {
   }
   
   /**
    * The Impression can be prepared for processing once it has all of its file packets
    */
   public void prepare()
   throws BiNuException
   {
      // The start packet is inflated only once; later calls reuse it, so new raw packets passed to
      // setAndPrepare do not replace an already inflated start packet.
      if( startPacket == null)
      {
         startPacket = (PUPPageStartPacket) iStartPacketRaw.inflate();
      }
      
      // Using this ensures that the ids match up
      iId = startPacket.iId;
   }

   /**
    * Called to setup the impression with file packets from the cache.
    * 
    * @param impressionStartPacketRaw the raw Impression start packet
    * @param internalFrameMapPacketRaw the raw navigation map packet
    * @param navigationFrameMapRaw the raw geometry packet
    * @throws BiNuException
    */
   public void setAndPrepare( PUPRawPacket impressionStartPacketRaw,
      PUPRawPacket internalFrameMapPacketRaw, PUPRawPacket navigationFrameMapRaw)
   throws BiNuException
   {
      // The raw packets must be set before prepare(), which reads iStartPacketRaw.
      this.iStartPacketRaw = impressionStartPacketRaw;
      this.iNavMapPacketRaw = internalFrameMapPacketRaw;
      this.iGeometryPacketRaw = navigationFrameMapRaw;
      prepare();
   }

   /**
    * Return the size of the object in bytes.
    * 
    * @return bytes
    */
   public long totalSizeInBytes()
   {
      // The total is a fixed 8, plus the raw start packet, plus 5 and the packet length for each
      // optional map present, plus 1; e.g. a 100-byte start packet alone gives 109.
      long bytes = 8;
      bytes += iStartPacketRaw.getBytes().length;

      if( hasKeyMap())
      {
      	bytes += 5; // Header information 
         bytes += iNavMapPacketRaw.getBytes().length;
      }

      if( hasGeometryDefinition())
   	{
         bytes += 5; // Header information 
         bytes += iGeometryPacketRaw.getBytes().length;
       }

      bytes += 1;

      return bytes;
   }

   /**
    * Get the content group type for this object
    * 
    * @return the content group type
    */
   public int getCacheGroupType()
   {
      return 3;
   }
}
