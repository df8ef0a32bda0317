/*
 * Models one Item element. It reads the element from an XML or WBXML pull parser, holds its
 * target, source, meta, parent paths, data text and more-data flag, and writes it back as XML text
 * or WBXML bytes. The parsing constructor pulls tokens until the closing Item tag or the end of
 * the document. Nested Target, Source and Meta start tags are handed, with the same parser, to
 * those classes' parsing constructors. Text is stored in the field that matches the latest start
 * tag. toByteArray emits the parts in a fixed order and prefixes Data with the variable-length
 * size from doWriteDataLength.
 */
package com.teltario.dmlib.syncml.dm.message.description;

import com.teltario.dmlib.syncml.dm.InputStreamItem;
import com.teltario.dmlib.syncml.message.common.Source;
import com.teltario.dmlib.syncml.message.common.Target;
import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Item
{

  private Target mTarget;
  private Source mSource;
  private Meta mMeta;
  private String mTargetParent;
  private String mSourceParent;
  private String mData;
  /**
   * Set only when the parser meets a MoreData start tag. Both output methods then append an empty
   * MoreData element.
   */
  private boolean mMoreData = false;
  private int m_size = 0;
  private InputStreamItem mInStreamItem = null;

  public Item()
  {

  }

  public Item(XmlPullParser parser)
  {
    // Name of the most recent start tag. Text that follows is stored only if this is SourceParent,
    // TargetParent or Data; text under any other tag is dropped.
    String actStartTag = null;
    loop: for (boolean cont = true; cont;)
    {
      try
      {
        int type = parser.nextToken();
        switch (type)
        {
          case XmlPullParser.START_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
            actStartTag = parser.getName();
            if (actStartTag.equals("Target"))
            {
              mTarget = new Target(parser);
            }
            else if ("Source".equals(actStartTag))
            {
              mSource = new Source(parser);
            }
            else if ("Meta".equals(actStartTag))
            {
              mMeta = new Meta(parser);
            }
            else if ("MoreData".equals(actStartTag))
            {
              mMoreData = true;
            }
            break;
          case XmlPullParser.TEXT:
          case XmlPullParser.CDSECT:
          case WbxmlParser.WAP_EXTENSION:
          case XmlPullParser.ENTITY_REF:
            String txt = null;
            if (parser instanceof KXmlParser)
            {
              // Whitespace-only text between tags is skipped. Entity references are never skipped,
              // because each one carries part of the surrounding text.
              if (type != XmlPullParser.ENTITY_REF && parser.isWhitespace())
              {
                continue;
              }
              txt = parser.getText();
            }
            else if (parser instanceof WbxmlParser)
            {
              // Inline strings and entities give their text, and of extension data only this
              // code, decoded with the platform default charset. Any other extension leaves txt
              // null, which still overwrites the field for the current tag.
              if (parser.getEventType() != WbxmlParser.WAP_EXTENSION)
              {
                txt = parser.getText();
              }
              else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE)
              {
                txt = new String(
                    (byte[]) ((WbxmlParser) parser).getWapExtensionData());
              }
            }
            if ("SourceParent".equals(actStartTag))
            {
              this.mSourceParent = txt;
            }
            else if ("TargetParent".equals(actStartTag))
            {
              this.mTargetParent = txt;
            }
            else if ("Data".equals(actStartTag))
            {
              // An escaped character splits the text; the pieces are joined.
              mData = mData == null ? txt : mData + txt;
            }
            break;
          case XmlPullParser.END_DOCUMENT:
            cont = false;
            break;
          case XmlPullParser.END_TAG:
            if ("Item".equals(parser.getName()))
            {
              cont = false;
            }
            break;
          default:
        }
      }
      catch (XmlPullParserException e)
      {
        // A parse or read error is logged and ends the loop. The Item keeps the fields filled
        // before the error, and the exception does not reach the caller.
        DMLog.logException(e);
        break loop;
      }
      catch (IOException e)
      {
        DMLog.logException(e);
        break loop;
      }
    }
  }

  public Target getTarget()
  {
    return mTarget;
  }

  public void setTarget(Target target)
  {
    mTarget = target;
  }

  public Source getSource()
  {
    return mSource;
  }

  public void setSource(Source source)
  {
    mSource = source;
  }

  public Meta getMeta()
  {
    return mMeta;
  }

  public void setMeta(Meta meta)
  {
    mMeta = meta;
  }

  public String getData()
  {
    return mData;
  }

  public void setData(String data)
  {
    this.mData = data;
  }

  public String toString()
  {
    StringBuilder sb = new StringBuilder();
    sb.append("<Item>");
    if (mTarget != null)
    {
      sb.append(mTarget.toString());
    }
    if (mSource != null)
    {
      sb.append(mSource.toString());
    }
    if (mMeta != null)
    {
      sb.append(mMeta.toString());
    }
    if (mData != null)
    {
      // Data is wrapped in CDATA so that markup characters in it are not read as tags when the
      // text is parsed again.
      sb.append("<Data><![CDATA[").append(mData).append("]]></Data>");
    }
    if (mMoreData)
    {
      sb.append("<MoreData/>");
    }
    sb.append("</Item>");
    return sb.toString();
  }

  public byte[] toByteArray(String charset)
      throws UnsupportedEncodingException, IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    int dataLen = 0;
    byte[] ba;
    // An Item with no target, source, data or meta is written as the single byte 0x14 with no END.
    // Parent paths or the more-data flag alone do not make it count as non-empty.
    if (mTarget == null && mSource == null && mData == null
        && mMeta == null)
    {
      baos.write(0x14);
      ba = baos.toByteArray();
    }
    else
    {
      // Opens the element, which the END written after all parts closes.
      baos.write(0x54);
      if (mTarget != null)
      {
        ba = mTarget.toByteArray(charset);
        baos.write(ba);
      }
      if (mSource != null)
      {
        ba = mSource.toByteArray(charset);
        baos.write(ba);
      }
      if (mSourceParent != null)
      {
        // Each parent path gets one length byte that counts default-charset bytes, not bytes in
        // the charset argument.
        baos.write(0x79);
        baos.write(Wbxml.OPAQUE);
        baos.write(mSourceParent.getBytes().length);
        baos.write(mSourceParent.getBytes());
        baos.write(Wbxml.END);
      }
      if (mTargetParent != null)
      {
        baos.write(0x7a);
        baos.write(Wbxml.OPAQUE);
        baos.write(mTargetParent.getBytes().length);
        baos.write(mTargetParent.getBytes());
        baos.write(Wbxml.END);
      }
      if (mMeta != null)
      {
        ba = mMeta.toByteArray(charset);
        baos.write(ba);
      }
      if (mData != null)
      {
        baos.write(0x4f);
        baos.write(Wbxml.OPAQUE);
        // The length counts default-charset bytes and uses the multi-byte form from
        // doWriteDataLength.
        dataLen = mData.getBytes().length;
        doWriteDataLength(dataLen, baos);
        baos.write(mData.getBytes());
        baos.write(Wbxml.END);
      }
      if (mMoreData)
      {
        baos.write(0x34);
      }
      baos.write(Wbxml.END);
      ba = baos.toByteArray();
    }
    return ba;
  }

  /**
   * write 7 bits per byte (using bit=1 as sign of more data with one
   * byte more)
   * 
   * @param dataLen
   */
  public static void doWriteDataLength(int dataLen, ByteArrayOutputStream baos)
      throws IOException
  {
    // Each byte carries 7 bits of the length, highest group first, and every byte but the last has
    // bit 0x80 set. For 300: 300 >> 7 = 2 gives 0x82, and 300 & 127 = 44 gives 0x2C, which reads
    // back as 2 * 128 + 44 = 300.
    if (dataLen < 128)
    {
      baos.write(dataLen);
    }
    else if (dataLen >= 128 && dataLen < 16384)
    {
      baos.write(((dataLen >> 7) | 0x80));
      baos.write(dataLen & 127);
    }
    else if (dataLen >= 16384 && dataLen < 2097152)
    {
      baos.write(((dataLen >> 14) | 0x80));
      // OR with 0x80 and then AND with 0xff keeps the flag plus the low 7 bits of this group. For
      // 20000 the bytes are 0x81, 0x9C and 0x20, which read back as 1 * 16384 + 28 * 128 + 32.
      baos.write((((dataLen >> 7) | 0x80) & 0xff));
      baos.write(dataLen & 127);
    }
    else if (dataLen >= 2097152 && dataLen < 268435456)
    {
      baos.write(((dataLen >> 21) | 0x80));
      baos.write((((dataLen >> 14) | 0x80) & 0xff));
      baos.write((((dataLen >> 7) | 0x80) & 0xff));
      baos.write(dataLen & 127);
    }
    else
    {
      // Lengths of 268435456 (2^28) bytes or more do not fit in four 7-bit groups, so they throw
      // instead.
      throw new IOException("Item: Too big message");
    }
  }
}
