/*
 * Holds the metinf fields of a Meta element as an ordered list of name and value pairs, with at
 * most one pair per name. The list is filled by parsing an XML or WBXML pull parser or by the
 * setters. Every setter goes through addTag, which replaces a pair with the same name in place and
 * otherwise appends, so the list keeps the order in which names first arrived. toString renders
 * the list as XML with a metinf namespace attribute on each tag. toByteArray writes WBXML on code
 * page 1 and uses toString only to detect an empty list.
 */
package com.teltario.dmlib.syncml.dm.message.description;

import com.teltario.dmlib.util.DMLog;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Meta
{
  /**
   * One name and value pair with its XML attributes. Both constructors add the xmlns entry, so
   * every rendered tag carries it.
   */
  private class MetaTag
  {
    private String tagName;
    private String tagValue;
    private Map attributes = new HashMap();

    public MetaTag(String tag, String value)
    {
      this.tagName = tag;
      this.tagValue = value;
      attributes.put("xmlns", "syncml:metinf");
    }

    public MetaTag(String tagName, String tagValue, String attributeName,
        String attributeValue)
    {
      this.tagName = tagName;
      this.tagValue = tagValue;
      attributes.put("xmlns", "syncml:metinf");
      // A null or empty attribute name adds nothing. An extra attribute named xmlns would replace
      // the namespace value.
      if (attributeName != null && attributeName.length() > 0)
        attributes.put(attributeName, attributeValue);
    }

    public String getTagName()
    {
      return tagName;
    }

    public String getTagValue()
    {
      return tagValue;
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();
      buf.append("<" + this.tagName);
      // Attributes come out in HashMap iteration order, so their order in the text can differ from
      // the order they were added.
      Set attr = attributes.keySet();
      Iterator i = attr.iterator();
      while (i.hasNext())
      {
        String attrName = (String) i.next();
        buf.append(" " + attrName);
        buf.append("=\"" + (String) attributes.get(attrName) + "\"");
      }
      buf.append(">");
      // The value is written as it stands, with no escaping.
      buf.append(tagValue);
      buf.append("</" + tagName + ">");
      return buf.toString();
    }
  }

  /**
   * Kept in insertion order; addTag keeps the names unique.
   */
  private ArrayList<MetaTag> mTagList = new ArrayList<MetaTag>();

  public Meta()
  {

  }

  public Meta(XmlPullParser parser)
  {
    // Name of the latest start tag. Each text token is stored under it, so a Format start tag
    // followed by the text "chr" becomes the pair Format=chr.
    String actStartTag = null;
    loop: for (boolean cont = true; cont;)
    {
      try
      {
        int token = parser.nextToken();
        switch (token)
        {
          case XmlPullParser.START_DOCUMENT:
            break;
          case XmlPullParser.START_TAG:
            actStartTag = parser.getName();
            break;
          case XmlPullParser.TEXT:
          case XmlPullParser.CDSECT:
          case WbxmlParser.WAP_EXTENSION:

            String txt = null;
            if (parser instanceof KXmlParser)
            {
              if (parser.isWhitespace())
              {
                // Whitespace-only text from the XML parser is skipped, so indentation between tags
                // does not become a value.
                continue;
              }
              txt = parser.getText();
            }
            else if (parser instanceof WbxmlParser)
            {
              // An inline string comes as TEXT; OPAQUE is the same token that toByteArray writes
              // before each value.
              if (parser.getEventType() == XmlPullParser.TEXT)
              {
                txt = parser.getText();
              }
              else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE)
              {
                txt = new String(
                    (byte[]) ((WbxmlParser) parser).getWapExtensionData());
              }
            }
            // setTag drops null or empty names and values. Text seen before any start tag, or a
            // WBXML extension other than OPAQUE, therefore stores nothing.
            setTag(actStartTag, txt);
            break;
          case XmlPullParser.END_DOCUMENT:
            cont = false;
            break;
          case XmlPullParser.END_TAG:
            if ("Meta".equals(parser.getName()))
            {
              cont = false;
            }
            break;
          default:

        }
      }
      catch (XmlPullParserException e)
      {
        // Errors are logged and end the loop; pairs read so far are kept.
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

  public Meta(String formatValue, String typeValue)
  {
    // Each null or empty argument is skipped, so a null format with a non-empty type leaves only
    // the Type pair.
    setFormat(formatValue);
    setType(typeValue);
  }

  public Meta(String tagName, String tagValue, String attributeName,
      String attributeValue)
  {
    setTag(tagName, tagValue, attributeName, attributeValue);
  }

  public void setFormat(String formatValue)
  {
    setTag("Format", formatValue);
  }

  public void setType(String typeValue)
  {
    setTag("Type", typeValue);
  }

  public void setTag(String tag, String value)
  {
    // Empty values are rejected along with empty names, so a tag cannot be cleared by setting it
    // to an empty string.
    if (tag != null && tag.length() > 0 && value != null && value.length() > 0)
    {
      addTag(new MetaTag(tag, value));
    }
  }

  public void setTag(String tag, String value, String attr, String attrVal)
  {
    if (tag != null && value != null && tag.length() > 0 && value.length() > 0)
    {
      addTag(new MetaTag(tag, value, attr, attrVal));
    }
  }

  public String getFormat()
  {
    return getTagValue("Format");
  }

  public String getType()
  {
    return getTagValue("Type");
  }

  public String getTagValue(String tagName)
  {
    // Holds the value of the first pair whose name equals tagName. It stays null when no pair
    // matches, including when tagName is null.
    String retVal = null;
    for (int i = 0; i < mTagList.size(); i++)
    {
      MetaTag tag = mTagList.get(i);
      if (tag.tagName.equals(tagName) && tag != null)
      {
        retVal = tag.getTagValue();
        break;
      }
    }

    return retVal;
  }

  private void addTag(MetaTag tag)
  {
    boolean notFound = true;
    if (tag == null)
    {
      return;
    }
    if (tag.getTagName() == null || tag.getTagName().length() < 1)
    {
      return;
    }

    // A match is replaced at its own index, which keeps the order. With Format and Type in the
    // list, adding Type replaces index 1, while adding Size appends at index 2.
    for (int i = 0; i < mTagList.size(); i++)
    {
      MetaTag metaTag = mTagList.get(i);
      if (metaTag.getTagName().equals(tag.getTagName()))
      {
        mTagList.remove(i);
        mTagList.add(i, tag);
        notFound = false;
      }
    }
    // On an empty list the loop finds nothing. This branch appends the tag and clears notFound so
    // the tag is not added a second time below.
    if (mTagList.size() < 1)
    {
      mTagList.add(tag);
      notFound = false;
    }
    // notFound stays true only when no tag had this name.
    if (notFound)
    {
      mTagList.add(tag);
    }
  }

  public String toString()
  {
    String retVal = "";
    StringBuilder buf = null;
    // An empty list yields an empty string rather than an empty Meta element. toByteArray relies
    // on this to write nothing.
    if (mTagList.size() < 1)
    {
      return retVal;
    }
    else
    {
      buf = new StringBuilder();
      buf.append("<Meta>");
      for (int i = 0; i < mTagList.size(); i++)
      {
        MetaTag tag = mTagList.get(i);
        if (tag != null)
        {
          buf.append(tag.toString());
        }
      }
      buf.append("</Meta>");
      retVal = buf.toString();
    }
    return retVal;
  }

  public byte[] toByteArray(String charset)
      throws UnsupportedEncodingException, IOException
  {
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    StringBuffer buf = new StringBuffer();
    String meta = this.toString();
    // With no pairs no bytes are returned, so an enclosing Item writes no Meta element at all.
    if (meta.length() == 0)
    {
      return new byte[0];
    }
    // binary representation
    baos.write(0x5a); // token of tag 'Meta' tag
    // Metinf tokens are on code page 1, where a byte can mean a different tag than on page 0. For
    // example, 0x4f is Next here but Data in Item.toByteArray.
    baos.write(Wbxml.SWITCH_PAGE);
    baos.write(0x01); // to code page 1
    // Names with no branch below are skipped, so they appear in toString but not in the bytes.
    for (int i = 0; i < mTagList.size(); i++)
    {
      MetaTag tag = mTagList.get(i);
      // Every branch writes the same shape: the tag byte, the OPAQUE token the parsers check for, one
      // length byte, the value bytes, then END.
      if (tag.tagName.equals("Format"))
      {
        baos.write(0x47);
        baos.write(Wbxml.OPAQUE);
        // Values are encoded with the charset argument, and an unknown charset name throws
        // UnsupportedEncodingException. Item's own data and parent paths use the platform default
        // charset instead.
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("Type"))
      {
        baos.write(0x53);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("NextNonce"))
      {
        baos.write(0x50);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("MaxMsgSize"))
      {
        baos.write(0x4c);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("MaxObjSize"))
      {
        baos.write(0x55);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("Size"))
      {
        baos.write(0x52);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("Anchor"))
      {
        baos.write(0x45);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("EMI"))
      {
        baos.write(0x46);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("FreeID"))
      {
        baos.write(0x48);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("FreeMem"))
      {
        baos.write(0x49);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("Last"))
      {
        baos.write(0x4a);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
      else if (tag.tagName.equals("Mark"))
      {
        baos.write(0x4b);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("Mem"))
      {
        baos.write(0x4d);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("MetInf"))
      {
        baos.write(0x4e);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("Next"))
      {
        baos.write(0x4f);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("SharedMem"))
      {
        baos.write(0x51);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("SharedMem"))
      {
        baos.write(0x51);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("Version"))
      {
        baos.write(0x54);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);

      }
      else if (tag.tagName.equals("FieldLevel"))
      {
        baos.write(0x56);
        baos.write(Wbxml.OPAQUE);
        baos.write(tag.tagValue.getBytes(charset).length);
        baos.write(tag.tagValue.getBytes(charset));
        baos.write(Wbxml.END);
      }
    }
    // Item.toByteArray writes its later tokens without switching pages, so page 0 must be restored
    // before Meta is closed.
    baos.write(Wbxml.SWITCH_PAGE);
    baos.write(0x00); // back to code page 0
    baos.write(Wbxml.END); // end of 'Meta'
    return baos.toByteArray();
  }
}
