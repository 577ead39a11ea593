package net.belralia.client;

import net.belralia.client.caching.MainPool;
import net.belralia.client.comms.protocol.pup.PUPPayloadPacket;
import net.belralia.shared.BiNuException;
import net.belralia.shared.ByteBuf;
import net.belralia.shared.ClientEnumerations;

/**
 * An object of this class represents a BiNu image in the java implementation. An Impression can have a number of
 * images, referenced by their id.<br>
 * Data is only inflated as the image is required, to save memory. The inflate method is used to ask
 * an image to inflate itself.<br>
 * The objects are constructed from PUPPayloadPacket objects.
 */

public class Img
{

   public static final int HEADER_SIZE = 7;

   /** Whether the image is high colour or not */
   public boolean iIsHighColor;

   /** Image identifier */
   public int iId;

   /** Number of bytes in the PUP payload data */
   public int iDataLen;

   /** Image width */
   public int iWidth;

   /** Image height */
   public int iHeight;

   /** Uninflated image data as received in the PUP packet */
   public byte[] iImageData;

   /**
    * Interpreted image data; an array of pixels in RGB format.
    * Transparent pixel are represented with an alpha value of 0x00
    */
   public int[] iRGBA;

   /** Flag as to whether the image uses an alpha channel */
   public boolean iUsesAlpha;
   
   /** Image encoding format */
   public int iFormat;
   
   private boolean iInflated;
   private boolean iUnzipped;
   
//------------------------------------------------------------------------
   
   /**
    * Used by the comms package to construct objects of this class.
    * 
    * @param payload the payload packet holding the image
    */
   public Img( PUPPayloadPacket payload)
   {
      iId = payload.iId;
      iDataLen = payload.iPayloadLength;
      iWidth = payload.iWidth;
      iHeight = payload.iHeight;
      iIsHighColor = payload.iIsHighColor;
      iUsesAlpha = payload.iUsesAlpha;

      switch( payload.iPayloadType)
      {
         // Only the three image payload types are mapped; any other type leaves iFormat at its
         // default of IMAGE_FORMAT_BINU.
         case ClientEnumerations.PAYLOAD_TYPE_IMAGE_BINU:
            iFormat = ClientEnumerations.IMAGE_FORMAT_BINU;
            break;
         case ClientEnumerations.PAYLOAD_TYPE_IMAGE_JPEG:
            iFormat = ClientEnumerations.IMAGE_FORMAT_JPEG;
            break;
         case ClientEnumerations.PAYLOAD_TYPE_IMAGE_PNG:
            iFormat = ClientEnumerations.IMAGE_FORMAT_PNG;
            break;
      }
     
      // Store the image data
      iImageData = payload.iPayloadData;
   }
   
   /**
    * Gets image data
    * @return the image data, or null if uncompression failed
    */
   private byte[] getData()
   {  
      byte[] bytes;
      // Check the header
      if( isBiNuEncoded())
      {
         // Uncompress the data; return data will be null
         // if uncompression fails.
         bytes = uncompress();
      }
      else
      {
         bytes = iImageData;
      }
      return bytes;
   }   
   
   /**
    * Inflates raw image data. <br>
    * For each pixel the raw image data holds:
    * <ul>
    * <li>Red component
    * <li>Green component
    * <li>Blue component
    * <li>Optional - 2 bit index into the alpha map
    * </ul>            
    * @param bBuf Image data in a ByteBuf
    * @throws BiNuException
    */
   private void inflate( ByteBuf bBuf) throws BiNuException
   {
      // Pixels are read in row-major order, row i starting at index iWidth * i.
      int viewWidth = iWidth;
      int viewHeight = iHeight;

      try
      {
         if( iIsHighColor)
         {
            for( int i = 0; i < viewHeight; i++)
            {
               for( int j = 0; j < viewWidth; j++)
               {
                  int pixel = inflateHighColorPixel( bBuf, iUsesAlpha);
                  iRGBA[ ( iWidth * i) + j] = pixel;
               }
            }
         }
         else
         {
            for( int i = 0; i < viewHeight; i++)
            {
               for( int j = 0; j < viewWidth; j++)
               {
                  int pixel = inflateLowColorPixel( bBuf, iUsesAlpha);
                  iRGBA[ ( iWidth * i) + j] = pixel;
               }
            }
         }
      }
      // Pass on any decoding exceptions
      catch( BiNuException decodingException)
      {
         throw decodingException;
      }
   }
   
   
   /**
    * Each channel takes rgbaPrecision bits; with alpha, 2 more bits pick an entry in
    * Utilities.cAlphaMap, so the alpha index is 0 to 3.
    */
   private int inflateColorPixel( ByteBuf bBuf, boolean iUsesAlpha, int rgbaPrecision)
      throws BiNuException
   {
      int r = bBuf.readBits( rgbaPrecision);
      int g = bBuf.readBits( rgbaPrecision);
      int b = bBuf.readBits( rgbaPrecision);
      int rgba = Utilities.makeColor( r, g, b);
      if( iUsesAlpha)
      {
         int a = bBuf.readBits( 2);
         rgba |= Utilities.cAlphaMap[a];
      }

      return rgba;
   }
   
   
   private int inflateHighColorPixel( ByteBuf bBuf, boolean iUsesAlpha)
   throws BiNuException
   {
      // High colour uses 3 bits per channel, 9 bits per pixel or 11 with alpha.
      return inflateColorPixel( bBuf, iUsesAlpha, 3);
   }

   private int inflateLowColorPixel( ByteBuf bBuf, boolean iUsesAlpha)
   throws BiNuException
   {
      // Low colour uses 2 bits per channel, 6 bits per pixel or 8 with alpha.
      return inflateColorPixel( bBuf, iUsesAlpha, 2);
   }

//------------------------------------------------------------------------
   
   private byte[] uncompress()
   {
      byte[] bytes = null;
      
      try 
      {
         bytes = Utilities.unzip(iImageData);
      }
      catch( OutOfMemoryError oom)
      {
         // Can recover from this; no point in logging it though.
         Statistics.numberOOMErrors++;
      }
      catch( Exception e)
      {
         bytes = null;
      }

      return bytes;    
   }
   
   /**
    * Image inflator for compressed images.
    * 
    * @return Indicates whether the image has been inflated ok
    * @throws BiNuException
    */
   public boolean inflate()
   throws BiNuException
   {
      boolean inflatedOk = false;
      
      // We can only inflate BiNu encoded image data
      if( ( iFormat != ClientEnumerations.IMAGE_FORMAT_BINU) || iInflated)
      {
         // Can not inflate anything else
         return false;
      }
      
      ByteBuf rawImgData = MainPool.getByteBuffer();
      try
      {
         // Record the time at which the inflation started
         long inflateStartTime = System.currentTimeMillis();
         
         byte[] data = getData();
         // The size check runs before allocating iRGBA, so a header claiming more pixels than the
         // data holds fails without a large allocation or reading past the data.
         if( data != null && hasValidDimensions( data))
         {
            // Keep some stats about the inflation of images
            Statistics.numberImageInflations++;
         
            iRGBA = new int[ iWidth * iHeight];
            rawImgData.initialise( data);
            inflate( rawImgData);

            // Record how long this inflation attempt took
            Statistics.totalTimeImageInflations += 
               ( System.currentTimeMillis() - inflateStartTime); 
   
            iInflated = true;
            inflatedOk = true;
         }
         else
         {
            Statistics.numberImageInflationsFailed++;
         }
      }
      // We can trap and recover from an OOM error on inflating an image
      catch( OutOfMemoryError oom)
      {
         Statistics.numberOOMErrors++;
         Statistics.numberImageInflationsFailed++;
      }
      catch( BiNuException e)
      {
         Statistics.numberImageInflationsFailed++;
         throw e;
      }
      finally
      {
         // The pooled buffer is returned on every path, including a rethrown BiNuException.
         MainPool.returnByteBuffer( rawImgData);
      } 

      return inflatedOk;
   }
   
   /**
    * Checks that the image dimensions are non-negative and that the image
    * data holds enough bits for every pixel of the image.
    * 
    * @param data the image data
    * @return true if the dimensions fit the data
    */
   private boolean hasValidDimensions( byte[] data)
   {
      if( iWidth < 0 || iHeight < 0)
      {
         return false;
      }
      // E.g. high colour with alpha needs 3*3+2 = 11 bits, so 100 bytes (800 bits) allow at most
      // 72 pixels.
      int bitsPerPixel = 3 * ( iIsHighColor ? 3 : 2) + ( iUsesAlpha ? 2 : 0);
      // The product is taken in long so large widths and heights cannot overflow int.
      long pixels = (long) iWidth * (long) iHeight;
      return pixels <= ( (long) data.length * 8L) / bitsPerPixel;
   }
   
   public boolean isBiNuEncoded()
   {
      return iFormat == ClientEnumerations.IMAGE_FORMAT_BINU;
   }
   
   public boolean isInflated()
   {
      return iInflated;
   }
   
   public boolean isUnzipped()
   {
      return iUnzipped;
   }

   public int rawSizeInBytes()
   {
      return iImageData.length;
   }
   
   public long totalSizeInBytes()
   {
      // 22 is a fixed per-object amount added before any pixel data.
      long bytes = 22; 
      if( iFormat == ClientEnumerations.IMAGE_FORMAT_BINU)
      {
         if( iRGBA == null)
         {
            bytes += 0;
         }
         else
         {
            // Size of arrays is the number of elements multiplied by the
            // size of each, which is 4 bytes
            bytes += 4 * iRGBA.length; 
         }
      }
      else
      {
         bytes += 0; // No inflated data for other formats
      }
      return bytes;
   }
}
