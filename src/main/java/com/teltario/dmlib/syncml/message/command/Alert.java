/*
 * Handles a SyncML Alert command that asks the device user something through a dialog and answers
 * with a Status. The parsing constructor fills the command ID, correlator, numeric alert code,
 * Cred and Items from an XML or WBXML pull parser. execute reads option parameters from the first
 * Item, dialog text and title from the second, and choice labels from any later Items. It then
 * shows a dialog chosen by the alert code, using the factory VdmEngine supplies, and appends a
 * Status to the message body. For dialogs that wait for the user, execute blocks on this object's
 * monitor until notified, then reads the outcome from the DMMmiObserver it created. toString and
 * toByteArray write the same fields back out, as XML text or WBXML tokens, in the same order.
 */
package com.teltario.dmlib.syncml.message.command;

import com.teltario.dmlib.syncml.dm.DMMmiObserver;
import com.teltario.dmlib.syncml.dm.message.description.Item;
import com.teltario.dmlib.syncml.dm.message.description.Meta;
import com.teltario.dmlib.syncml.exception.SyncMLElementNotSupportException;
import com.teltario.dmlib.syncml.message.common.Cred;
import com.teltario.dmlib.syncml.message.container.SyncBody;
import com.teltario.dmlib.syncml.message.container.SyncML;
import com.teltario.dmlib.syncml.message.management.Status;
import com.teltario.dmlib.util.DMLog;
import com.teltario.dmlib.vdm.MmiChoiceList;
import com.teltario.dmlib.vdm.MmiConfirmation;
import com.teltario.dmlib.vdm.MmiFactory;
import com.teltario.dmlib.vdm.MmiInfoMsg;
import com.teltario.dmlib.vdm.MmiInputQuery;
import com.teltario.dmlib.vdm.MmiResult;
import com.teltario.dmlib.vdm.MmiViewContext;
import com.teltario.dmlib.vdm.VdmEngine;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.kxml2.io.KXmlParser;
import org.kxml2.wap.Wbxml;
import org.kxml2.wap.WbxmlParser;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Alert extends BaseCommand {
    
    // <Data>
    private int mAlertCode = -1;
    // <Item>
    private ArrayList<Item> mItemList = new ArrayList<Item>();
    // <Correlator>
    private String mCorrelator;
    
    public Alert() {
    }
    
    /**
     * Reads tokens until the Alert end tag or the end of the document. Text is stored against the
     * most recent start tag name seen by this loop, so only text that follows a CmdID, Correlator
     * or Data start tag is kept.
     */
    public Alert(XmlPullParser parser) {
        String tempTagName = null;
        boolean tempFlag = true;
        
        while (tempFlag) {
            try {
                int tempEventType = parser.nextToken();
                
                switch (tempEventType) {
                case KXmlParser.START_TAG:
                    tempTagName = parser.getName();
                    if ("NoResp".equals(tempTagName)) {
                        mIsNoResp = true;
                    } else if ("Cred".equals(tempTagName)) {
                        this.mCred = new Cred(parser);
                    } else if ("Item".equals(tempTagName)) {
                        mItemList.add(new Item(parser));
                    }
                    break;
                
                case KXmlParser.TEXT:
                case KXmlParser.CDSECT:
                case WbxmlParser.WAP_EXTENSION:
                    String tempValue = null;
                    if (parser instanceof KXmlParser) {
                        // Whitespace between tags is skipped; continue goes straight to the next
                        // token without touching any field.
                        if (parser.isWhitespace()) {
                            continue;
                        }
                        tempValue = parser.getText();
                    } else if (parser instanceof WbxmlParser) {
                        // An inline string comes as TEXT, opaque data as Wbxml.OPAQUE
                        if (parser.getEventType() == XmlPullParser.TEXT) {
                            tempValue = parser.getText();
                        } else if (((WbxmlParser) parser).getWapCode() == Wbxml.OPAQUE) {
                            // new String(byte[]) decodes the opaque bytes with the platform
                            // default charset, not with the message charset.
                            tempValue = new String((byte[]) ((WbxmlParser) parser)
                                    .getWapExtensionData());
                        }
                    }
                    if ("CmdID".equals(tempTagName)) {
                        this.mCmdID = tempValue;
                    } else if ("Correlator".equals(tempTagName)) {
                        this.mCorrelator = tempValue;
                    } else if ("Data".equals(tempTagName)) {
                        // Data must be a decimal integer. Otherwise Integer.parseInt throws
                        // NumberFormatException, which this loop does not catch because it handles
                        // only the two parser exceptions.
                        mAlertCode = Integer.parseInt(tempValue);
                    }
                    break;
                
                case KXmlParser.END_DOCUMENT:
                    tempFlag = false;
                    break;
                case KXmlParser.END_TAG:
                    // Only the Alert end tag stops the loop. Other end tags, such as CmdID's, are
                    // passed over and parsing continues.
                    if ("Alert".equals(parser.getName())) {
                        tempFlag = false;
                    }
                    break;
                
                }
            } catch (XmlPullParserException e) {
                // A parser or I/O error is logged and parsing stops, keeping whatever fields were
                // already read.
                DMLog.logException(e);
                break;
            } catch (IOException e) {
                DMLog.logException(e);
                break;
            }
            
        }
    }
    
    /**
     * For alert codes 1100 to 1104 this adds exactly one Status to the message's SyncBody; any
     * other code adds none. Every Status is built by createStatus for this command.
     */
    @Override
    public void execute(SyncML message) {
        
        DMLog.logD("Alert", "ALERT_EXECUTE strat...");
        
        // The first two Items are the option string and the dialog item, so choice labels start at
        // index 2.
        int choiceItemOffset = 2;
        
        SyncBody syncbody = message.getSyncBody();
        String dlgTitle = "";
        
        // A missing first Item leaves itemValue null, which OptionParameter treats as no options,
        // so all its defaults stay.
        Item item = mItemList.size() > 0 ? mItemList.get(0) : null;
        String itemValue = item != null ? item.getData() : null;
        
        // The title comes from the second Item's Meta type and the text from its data. With fewer
        // than two Items, the title stays empty and the text stays null.
        Item dialogItem = mItemList.size() > 1 ? mItemList.get(1) : null;
        Meta m = dialogItem != null ? dialogItem.getMeta() : null;
        if (m != null) {
            dlgTitle = m.getType();
        }
        String dlgText = dialogItem != null ? dialogItem.getData() : null;
        
        // Example: the option string MAXDT=30&DR=1 gives maxDT 30, minDT 0 and dResponse 1.
        OptionParameter op = new OptionParameter(itemValue);
        MmiFactory mmif = VdmEngine.getMmiFactory();
        // Create DMMmiObserver
        DMMmiObserver mmiObserver = new DMMmiObserver(this);
        Status st;
        
        // This branch does not wait: display returns its result directly. OK gives status 200; any
        // other result gives 214.
        if (this.mAlertCode == 1100) {
            DMLog.logD("Alert", "ALERT_1100 START");
            MmiInfoMsg mmiInfoMsg = mmif.createInfoMsgDlg(mmiObserver);
            MmiResult mmiRes = mmiInfoMsg.display(new MmiViewContext(dlgText, dlgTitle, op.minDT,
                    op.maxDT), MmiInfoMsg.InfoType.GENERIC);
            if (mmiRes == MmiResult.OK) {
                st = createStatus(this, 200);
            } else {
                st = createStatus(this, 214);
            }
            syncbody.addStatus(st);
            DMLog.logD("Alert", "responsed....");
        } else if (mAlertCode == 1101) {
            DMLog.logD("Alert", "ALERT_1101 START");
            MmiConfirmation confirmationDialog = mmif.createConfirmationDlg(mmiObserver);
            // The monitor is held from display to the wait, so an answer cannot notify before it.
            synchronized (this) {
                confirmationDialog.display(new MmiViewContext(dlgText, dlgTitle, op.minDT, op.maxDT),
                        MmiConfirmation.ConfirmCommand.UNDEFINED);
                
                // waitUserInput re-enters the monitor already held here. wait releases the monitor
                // until notify is called on this Alert, which was handed to the observer created
                // above.
                waitUserInput();
            }
            
            DMLog.logD("Alert", "Alert notified when user ended input");
            // On timeout, the default response decides: DR=1 gives 200, while 0, any other value
            // or no DR gives 304. Without a timeout, a confirmed dialog gives 200 and a refused
            // one gives 304.
            boolean tempTimeOut = mmiObserver.getIsTimeout();
            if (tempTimeOut) {
                if ("1".equals(op.dResponse)) {
                    st = createStatus(this, 200);
                } else if ("0".equals(op.dResponse)) {
                    st = createStatus(this, 304);
                } else {
                    st = createStatus(this, 304);
                }
            } else {
                boolean tempResult = mmiObserver.getConfirmationResult();
                if (tempResult) {// OK
                    st = createStatus(this, 200);
                } else {
                    st = createStatus(this, 304);
                }
            }
            syncbody.addStatus(st);
            DMLog.logD("Alert", "responsed....");
        } else if (mAlertCode == 1102) {
            DMLog.logD("Alert", "ALERT_1102 START");
            MmiInputQuery mmiInputQuery = mmif.createInputQueryDlg(mmiObserver);
            
            synchronized (this) {
                mmiInputQuery.display(new MmiViewContext(dlgText, dlgTitle, op.minDT, op.maxDT),
                        op.inputType, op.echoType, op.maxLen, op.dResponse);
                
                waitUserInput();
            }
            
            DMLog.logD("Alert", "Alert notified when user ended input");
            
            // Timeout is checked before cancellation, so a timed-out dialog answers from the
            // default response whatever the cancelled flag says.
            boolean tempTimeOut = mmiObserver.getIsTimeout();
            boolean tempIsCanceled = mmiObserver.getIsCancelled();
            
            if (tempTimeOut) {
                // With a default response, the reply is 200 and carries that response as its
                // single Item. Without one, the reply is 214.
                if (op.dResponse != null) {
                    Item itemInfo = new Item();
                    itemInfo.setData(op.dResponse);
                    st = createStatus(this, 200);
                    st.addItem(itemInfo);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            } else {
                if (tempIsCanceled) {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    Item itemInfo = new Item();
                    
                    // The typed text goes back unchanged as the data of a single result Item.
                    String tempInputResult = mmiObserver.getInputResult();
                    
                    itemInfo.setData(tempInputResult);
                    
                    st = createStatus(this, 200);
                    st.addItem(itemInfo);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            }
        } else if (mAlertCode == 1103) {
            DMLog.logD("Alert", "ALERT_1103 START");
            
            int itemListSize = mItemList.size();
            // Math.max keeps the array size at zero when there are fewer than two Items, so the
            // dialog gets an empty choice array instead of a negative size.
            int choiceCount = Math.max(0, itemListSize - choiceItemOffset);
            String[] choiceStrArray = new String[choiceCount];
            for (int i = 0; i < choiceCount; i++) {
                choiceStrArray[i] = mItemList.get(i + choiceItemOffset).getData();
            }
            MmiChoiceList mmiChoiceList = mmif.createChoiceListDlg(mmiObserver);
            synchronized (this) {
                // The last argument is false here and true in the 1104 branch; that is the only
                // difference between the two choice display calls.
                mmiChoiceList.display(new MmiViewContext(dlgText, dlgTitle, op.minDT, op.maxDT),
                        choiceStrArray, 0, false);
                
                waitUserInput();
            }
            
            DMLog.logD("Alert", "Alert notified when user ended input");
            
            boolean tempTimeOut = mmiObserver.getIsTimeout();
            boolean tempIsCanceled = mmiObserver.getIsCancelled();
            // Read even on timeout or cancel, but used only when neither is set.
            int tempChoiceResult = mmiObserver.getChoiceResult();
            
            if (tempTimeOut) {
                if (op.dResponse != null) {
                    Item itemInfo = new Item();
                    st = createStatus(this, 200);
                    itemInfo.setData(op.dResponse);
                    st.addItem(itemInfo);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            } else {
                if (tempIsCanceled) {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    Item itemInfo = new Item();
                    
                    st = createStatus(this, 200);
                    
                    // Choice result is a bit mask; report the 1-based index of the highest set bit
                    int tempChoiceIndexReversed = 0;
                    // Example: with four choices and the mask binary 0110, set bits are met at i
                    // equal to 2 and 3, so 3 is reported. Bits above the choice count are ignored.
                    // With no set bits, or no choices, the reply carries 0.
                    for (int i = 1; i <= itemListSize - choiceItemOffset; i++) {
                        if ((tempChoiceResult & 0x01) == 1) {
                            tempChoiceIndexReversed = i;
                        }
                        tempChoiceResult >>= 1;
                    }
                    tempChoiceResult = tempChoiceIndexReversed;
                    
                    String tempChoiceResultString = Integer.toString(tempChoiceResult);
                    itemInfo.setData(tempChoiceResultString);
                    
                    st.addItem(itemInfo);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            }
        } else if (mAlertCode == 1104) {
            DMLog.logD("Alert", "ALERT_1104 START");
            
            // Collects the reply Items on both the timeout path and the user-choice path before
            // they are copied into the Status.
            ArrayList<Item> multiChoiceResultList = new ArrayList<Item>();
            
            int itemListSize = mItemList.size();
            int choiceCount = Math.max(0, itemListSize - choiceItemOffset);
            String[] choiceStrArray = new String[choiceCount];
            for (int i = 0; i < choiceCount; i++) {
                choiceStrArray[i] = mItemList.get(i + choiceItemOffset).getData();
            }
            MmiChoiceList mmiChoiceList = mmif.createChoiceListDlg(mmiObserver);
            synchronized (this) {
                mmiChoiceList.display(new MmiViewContext(dlgText, dlgTitle, op.minDT, op.maxDT),
                        choiceStrArray, 0, true);
                
                waitUserInput();
            }
            
            DMLog.logD("Alert", "Alert notified when user ended input");
            
            boolean tempTimeOut = mmiObserver.getIsTimeout();
            boolean tempIsCanceled = mmiObserver.getIsCancelled();
            int tempChoiceResult = mmiObserver.getChoiceResult();
            
            if (tempTimeOut) {
                if (op.dResponse != null) {
                    st = createStatus(this, 200);
                    // A default response containing '-' gives one Item per part, e.g. DR=2-4 gives
                    // Items 2 and 4. String.split drops trailing empty parts but keeps a leading
                    // one, so -4 gives an empty Item and then 4.
                    if (op.dResponse.indexOf("-") >= 0) {
                        String[] tempDR = op.dResponse.split("\\-");
                        int tempDRLength = tempDR.length;
                        for (int i = 0; i < tempDRLength; i++) {
                            multiChoiceResultList.add(new Item());
                            multiChoiceResultList.get(i).setData(tempDR[i]);
                        }
                    } else {
                        multiChoiceResultList.add(new Item());
                        multiChoiceResultList.get(0).setData(op.dResponse);
                    }
                    
                    int resultListSize = multiChoiceResultList.size();
                    for (int i = 0; i < resultListSize; i++) {
                        st.addItem(multiChoiceResultList.get(i));
                    }
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            } else {
                if (tempIsCanceled) {
                    st = createStatus(this, 214);
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                } else {
                    st = createStatus(this, 200);
                    
                    // One result item per set bit, holding the 1-based choice index
                    int tempChoiceIndexReverseCount = 0;
                    // Example: with three choices and the mask binary 101, Items 1 and 3 are added
                    // in ascending order. A mask with no set bits gives 200 with no Items.
                    for (int i = 1; i <= itemListSize - choiceItemOffset; i++) {
                        if ((tempChoiceResult & 0x01) == 1) {
                            multiChoiceResultList.add(new Item());
                            multiChoiceResultList.get(tempChoiceIndexReverseCount).setData(
                                    Integer.toString(i));
                            tempChoiceIndexReverseCount++;
                        }
                        tempChoiceResult >>= 1;
                    }
                    
                    int resultListSize = multiChoiceResultList.size();
                    for (int i = 0; i < resultListSize; i++) {
                        st.addItem(multiChoiceResultList.get(i));
                    }
                    syncbody.addStatus(st);
                    DMLog.logD("Alert", "responsed....");
                }
            }
        }
    }
    
    /**
     * Called only from inside the execute blocks that already hold this monitor. An interrupt is
     * logged and the method returns as if notified, so execute then reads whatever the observer
     * holds.
     */
    private void waitUserInput() {
        synchronized (this) {
            try {
                this.wait();
            } catch (InterruptedException e) {
                DMLog.logException(e);
            }
        }
    }
    
    /**
     * Only 200, 214 and 304 produce a Status; any other code returns null. In this class the
     * command passed in is always this Alert.
     */
    private Status createStatus(BaseCommand toCompleteCmd, int statusCode) {
        Status responseStatus = null;
        
        if (200 == statusCode) {
            try {
                responseStatus = new Status(toCompleteCmd, 200);
            } catch (IllegalArgumentException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            } catch (SyncMLElementNotSupportException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            }
        } else if (214 == statusCode) {
            try {
                responseStatus = new Status(toCompleteCmd, 214);
            } catch (IllegalArgumentException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            } catch (SyncMLElementNotSupportException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            }
        } else if (304 == statusCode) {
            try {
                responseStatus = new Status(toCompleteCmd,
                        304);
            } catch (IllegalArgumentException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            } catch (SyncMLElementNotSupportException e) {
                responseStatus.setStatusCode(500);
                DMLog.logException(e);
            }
        }
        
        return responseStatus;
    }
    
    public int getAlertCode() {
        return mAlertCode;
    }
    
    public void setAlertCode(int alertCode) {
        this.mAlertCode = alertCode;
    }
    
    /**
     * Returns the list itself, not a copy, so changes made by callers alter what execute and the
     * two serialisers see.
     */
    public ArrayList<Item> getItems() {
        return mItemList;
    }
    
    public void addItem(Item item) {
        this.mItemList.add(item);
    }
    
    /**
     * CmdID is always written, even when null. Data is written only when the alert code is not -1,
     * and Correlator only when set. The element order matches toByteArray.
     */
    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        
        sb.append("<Alert>");
        sb.append("<CmdID>").append(this.mCmdID)
                .append("</CmdID>");
        if (this.mIsNoResp) {
            sb.append("<NoResp/>");
        }
        if (this.mCred != null) {
            sb.append(this.mCred.toString());
        }
        if (this.mAlertCode != -1) {
            sb.append("<Data>").append(this.mAlertCode)
                    .append("</Data>");
        }
        if (this.mCorrelator != null) {
            sb.append("<Correlator>").append(this.mCorrelator)
                    .append("</Correlator>");
        }
        for (int c = 0; c < mItemList.size(); c++) {
            sb.append(mItemList.get(c).toString());
        }
        sb.append("</Alert>");
        
        return sb.toString();
    }
    
    @Override
    public byte[] toByteArray(String charset) throws UnsupportedEncodingException, IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        
        baos.write(70);// Alert
        
        if (this.mCmdID != null) {
            baos.write(75);// CmdID
            baos.write(Wbxml.OPAQUE);
            baos.write(this.mCmdID.getBytes(charset).length);
            baos.write(this.mCmdID.getBytes(charset));
            baos.write(Wbxml.END);
        } else {
            baos.write(11);// empty CmdID
        }
        if (this.mIsNoResp) {
            baos.write(29);// NoResp
        }
        if (this.mCred != null) {
            baos.write(this.mCred.toByteArray(charset));
        }
        if (this.mAlertCode != -1) {
            baos.write(79);// Data
            baos.write(Wbxml.OPAQUE);
            // The alert code is written as its decimal text, e.g. 1101 becomes the encoded
            // characters "1101" preceded by their byte count.
            baos.write(Integer.toString(this.mAlertCode).getBytes(charset).length);
            baos.write(Integer.toString(this.mAlertCode).getBytes(charset));
            baos.write(Wbxml.END);
        }
        if (this.mCorrelator != null) {
            baos.write(124);// Correlator
            baos.write(Wbxml.OPAQUE);
            baos.write(this.mCorrelator.getBytes(charset).length);
            baos.write(this.mCorrelator.getBytes(charset));
            baos.write(Wbxml.END);
        }
        for (int c = 0; c < mItemList.size(); c++) {
            Item item = mItemList.get(c);
            baos.write(item.toByteArray(charset));
        }
        // Closes the Alert element opened by the first token.
        baos.write(Wbxml.END);
        
        return baos.toByteArray();
    }
    
    /**
     * Parses the option string from the first Item. It splits on '&' and matches each part by
     * prefix. Unknown parameters are ignored, a repeated one overwrites the earlier value, and
     * anything absent keeps its default of 0, null or UNDEFINED.
     */
    private class OptionParameter {
        /** Minimum display time (MINDT) */
        int minDT = 0;
        /** Maximum display time (MAXDT) */
        int maxDT = 0;
        
        /** Maximum input length */
        int maxLen = 0;
        
        /**
         * Input type of the value – A, N, D, T, P or I
         */
        String it = null;
        MmiInputQuery.InputType inputType = MmiInputQuery.InputType.UNDEFINED;
        
        /**
         * Echo type of the input – T (plain) or P (masked)
         */
        String et = null;
        MmiInputQuery.EchoType echoType = MmiInputQuery.EchoType.UNDEFINED;
        
        /**
         * Default response used when the dialog times out
         */
        String dResponse = null;
        
        public OptionParameter(String optionParameters) {
            
            if (optionParameters != null) {
                String[] optParameters = optionParameters.split("&");
                int optParaLength = optParameters.length;
                String tempOptParameter;
                for (int i = 0; i < optParaLength; i++) {
                    tempOptParameter = optParameters[i];
                    if (tempOptParameter.startsWith("MINDT=")) {
                        // A non-numeric value makes Integer.parseInt throw NumberFormatException.
                        // This constructor runs in execute before any dialog is created, so
                        // execute ends there with no dialog shown and no Status added.
                        minDT = Integer.parseInt(tempOptParameter.substring(6));
                    } else if (tempOptParameter.startsWith("MAXDT=")) {
                        maxDT = Integer.parseInt(tempOptParameter.substring(6));
                    } else if (tempOptParameter.startsWith("MAXLEN=")) {
                        maxLen = Integer.parseInt(tempOptParameter.substring(7));
                    } else if (tempOptParameter.startsWith("IT=")) {
                        it = tempOptParameter.substring(3);
                        // A letter other than these six leaves inputType UNDEFINED, while it still
                        // holds the letter.
                        if ("A".equals(it)) {
                            inputType = MmiInputQuery.InputType.ALPHANUMERIC;
                        } else if ("N".equals(it)) {
                            inputType = MmiInputQuery.InputType.NUMERIC;
                        } else if ("D".equals(it)) {
                            inputType = MmiInputQuery.InputType.DATE;
                        } else if ("T".equals(it)) {
                            inputType = MmiInputQuery.InputType.TIME;
                        } else if ("P".equals(it)) {
                            inputType = MmiInputQuery.InputType.PHONE;
                        } else if ("I".equals(it)) {
                            inputType = MmiInputQuery.InputType.IP_ADDRESS;
                        }
                    } else if (tempOptParameter.startsWith("ET=")) {
                        et = tempOptParameter.substring(3);
                        // Any value other than T or P leaves echoType UNDEFINED.
                        if ("T".equals(et)) {
                            echoType = MmiInputQuery.EchoType.PLAIN;
                        } else if ("P".equals(et)) {
                            echoType = MmiInputQuery.EchoType.MASKED;
                        }
                    } else if (tempOptParameter.startsWith("DR=")) {
                        dResponse = tempOptParameter.substring(3);
                        // Every '+' becomes a space, e.g. DR=Yes+please gives the default response
                        // "Yes please".
                        if (dResponse.indexOf("+") >= 0) {
                            dResponse = dResponse.replaceAll("\\+", " ");
                        }
                    }
                }
            }
        }
    }
}
