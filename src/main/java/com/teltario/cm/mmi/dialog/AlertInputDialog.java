package com.teltario.cm.mmi.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.text.method.PasswordTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.teltario.cm.CMService;
import com.teltario.cm.R;
import com.teltario.cm.exception.UnsupportdTypeException;
import com.teltario.cm.util.CMLog;

/**
 * Text or IP-address input dialog. The layout follows mUAPd.mInputType, masking follows
 * mUAPd.mEchoType, and the positive button sends the entered text as an INPUT result.
 */
public class AlertInputDialog extends DMDialog {
    
    // UI component for INPUT type - masked
    private EditText mMaskedInputField;
    private TextView mMaskedLabel;
        
    // UI component for INPUT type - plain text
    private EditText mPlainInputField;
    private TextView mPlainLabel;
    
    // UI component for INPUT type - IP address
    private TableLayout mInputIPTableLayout;
    private EditText[] mInputIPField;
    
    // UI component reset
    private TransformationMethod mDefaultTransformationMethod;
    /**
     * Input types recorded from the freshly inflated fields in onCreate(). They are used to undo
     * per-type changes before a field is reused.
     */
    private int mMaskedFieldDefaultInputType;
    private int mPlainFieldDefaultInputType;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        LayoutInflater factory = LayoutInflater.from(this);
        
        // Each layout is inflated only to take its label and field. The default input type and
        // transformation method are read before anything changes them.
        LinearLayout maskedLayout = (LinearLayout)factory.inflate(R.layout.alert_input_dialog_echo_password, null);
        mMaskedLabel = (TextView)maskedLayout.findViewById(R.id.password_label);
        mMaskedInputField = (EditText)maskedLayout.findViewById(R.id.password_input_field);
        mMaskedFieldDefaultInputType = mMaskedInputField.getInputType();
        mDefaultTransformationMethod = mMaskedInputField.getTransformationMethod();
        // Detaches the label and field from the temporary parent. Android will not add a view that
        // still has a parent, and these are later added to the root layout.
        maskedLayout.removeAllViews();
        
        LinearLayout plainLayout = (LinearLayout)factory.inflate(R.layout.alert_input_dialog_echo_plain, null);
        mPlainLabel = (TextView)plainLayout.findViewById(R.id.input_label);
        mPlainInputField = (EditText)plainLayout.findViewById(R.id.plain_input_field);
        mPlainFieldDefaultInputType = mPlainInputField.getInputType();
        plainLayout.removeAllViews();
        
        mInputIPTableLayout = (TableLayout)factory.inflate(R.layout.alert_input_ip_dialog, null);
        // Always four fields, one per octet, in display order. The result string is joined in this
        // same order.
        mInputIPField = new EditText[4];
        mInputIPField[0] = (EditText)mInputIPTableLayout.findViewById(R.id.ip_input_field_1);
        mInputIPField[1] = (EditText)mInputIPTableLayout.findViewById(R.id.ip_input_field_2);
        mInputIPField[2] = (EditText)mInputIPTableLayout.findViewById(R.id.ip_input_field_3);
        mInputIPField[3] = (EditText)mInputIPTableLayout.findViewById(R.id.ip_input_field_4);
        
        // Runs after every view above is built, since customSetupDialog() reads them.
        super.onCreate(savedInstanceState);
    }

    @Override
    void customSetupDialog(){
        mAlertParams.mNegativeButtonListener = this;
        mAlertParams.mNegativeButtonText = getText(android.R.string.no);
        mAlertParams.mTitle = mUAPd.mDialogContent;
        
        // combine check field and input field into dialog
        LinearLayout rootLayout = (LinearLayout)LayoutInflater.from(mContext).inflate(R.layout.alert_input_dialog_root_layout, null);
        rootLayoutSetting(rootLayout);
        mAlertParams.mView = rootLayout;
    }
    
    private void rootLayoutSetting(LinearLayout pRootLayout) {
        pRootLayout.removeAllViews(); //reset all view
        
        // UNDEFINED is treated like ALPHANUMERIC for input and like PLAIN for echo. Any other echo
        // type gets the masked field.
        if ("ALPHANUMERIC".equals(mUAPd.mInputType) || "UNDEFINED".equals(mUAPd.mInputType)) {
            // dialog should echo the input 
            if (("PLAIN".equals(mUAPd.mEchoType)) || ("UNDEFINED".equals(mUAPd.mEchoType))) {
               echoPlainUISetup(pRootLayout);
               mPlainInputField.setHint(R.string.ui_alert_input_hint);
           }
            else {
               echoMaskedUISetup(pRootLayout);
            }
        }
        else if ("NUMERIC".equals(mUAPd.mInputType)) {
           
            if (("PLAIN".equals(mUAPd.mEchoType)) || ("UNDEFINED".equals(mUAPd.mEchoType))) {
                echoPlainUISetup(pRootLayout);
                mPlainInputField.setHint(R.string.ui_alert_input_numeric_hint);
                // The signed and decimal flags let a leading minus and a decimal point through.
                mPlainInputField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
            }
            else {
                echoMaskedUISetup(pRootLayout);
                mMaskedInputField.setHint(R.string.ui_alert_input_numeric_hint);
                mMaskedInputField.setInputType(InputType.TYPE_CLASS_NUMBER|InputType.TYPE_NUMBER_FLAG_SIGNED|InputType.TYPE_NUMBER_FLAG_DECIMAL);
                // Set after setInputType(), which can change the transformation method, so the
                // digits stay masked.
                mMaskedInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        else if ("PHONE".equals(mUAPd.mInputType)) {
            if (("PLAIN".equals(mUAPd.mEchoType)) || ("UNDEFINED".equals(mUAPd.mEchoType))) {
                echoPlainUISetup(pRootLayout);
                mPlainInputField.setHint(R.string.ui_alert_input_phone_number_hint);
                mPlainInputField.setInputType(InputType.TYPE_CLASS_PHONE);
            }
            else {
                echoMaskedUISetup(pRootLayout);
                mMaskedInputField.setHint(R.string.ui_alert_input_phone_number_hint);
                mMaskedInputField.setInputType(InputType.TYPE_CLASS_PHONE);
                mMaskedInputField.setTransformationMethod(PasswordTransformationMethod.getInstance());
            }
        }
        else if ("IP_ADDRESS".equals(mUAPd.mInputType)) {
            // Each octet field is cleared, limited to 3 characters and switched to numeric input.
            for (EditText edit : mInputIPField) {
                clearEditTextState(edit, false);
                edit.setFilters(new InputFilter[] {
                                      new InputFilter.LengthFilter(3){
                                          private int mMax = 3;
                                          /**
                                           * This method is called when the buffer is going to replace the range
                                           * dstart &hellip; dend of dest with the new text from the range start &hellip; end of
                                           * source.  Return the CharSequence that you would like to have placed
                                           * there instead, including an empty string if appropriate, or null to
                                           * accept the original replacement.  Be careful to not to reject 0-length
                                           * replacements, as this is what happens when you delete text.  Also beware
                                           * that you should not attempt to make any changes in dest from this
                                           * method; you may only examine it for context.
                                           *
                                           * <p>
                                           * Note: If <var>source</var> is an instance of
                                           * {@link android.text.Spanned} or {@link android.text.Spannable}, the span objects in the
                                           * <var>source</var> should be copied into the filtered result (i.e. the non-null return
                                           * value). {@link android.text.TextUtils#copySpansFrom(android.text.Spanned, int, int, Class, android.text.Spannable, int)}
                                           * can be used for convenience.
                                           * 
                                           * @param source      The new text being filtered.
                                           * @param start       The start offset of the range in the new text.
                                           * @param end         The end offset of the range in the new text.
                                           * @param dest        The existing text being replaced.
                                           * @param dstart      The start offset of the replacement range in the dest text.
                                           * @param dend        The end offset of the replacement range in the dest text.
                                           * @return            The CharSequence that should be placed between dstart and dend
                                           *                    in the dest text, or null to keep the original replacement.
                                           * 
                                           */
                                          public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
                                              // Characters still allowed after the replacement.
                                              // Example: dest "12", typing at the end (dstart ==
                                              // dend == 2) gives keep = 3 - (2 - 0) = 1.
                                              int keep = (mMax - (dest.length() - (dend - dstart)));
                                              CharSequence result;
                                              // The field is already full, so the new text is
                                              // dropped.
                                              if (keep <= 0) {
                                                  result = "";
                                              }
                                              else if (keep >= end - start) {
                                                  // try numberFormatExcception, and check wether every int between 0~255
                                                  if (dest.length() > 0 && end > start) {
                                                      try {
                                                          // The text the field would hold is parsed, and a
                                                          // deletion is kept. Example: "25" + "6" = 256 is
                                                          // over 255, and with keep 1 it is trimmed to zero
                                                          // characters, so the digit is dropped.
                                                          int value = Integer.parseInt(dest.subSequence(0, dstart) + source.subSequence(start, end).toString() + dest.subSequence(dend, dest.length()));
                                                          if (value > 255) {
                                                              Toast.makeText(mContext, 
                                                                             "Please input a value between 0 and 255.", Toast.LENGTH_LONG).show();
                                                              result = source.subSequence(start, start + keep - 1); 
                                                          }
                                                          else {
                                                             result = null; // keep original
                                                          }
                                                      } catch (NumberFormatException nfe) {
                                                          // Text that does not parse is trimmed the same way
                                                          // as an out-of-range value.
                                                          result = source.subSequence(start, start + keep - 1);
                                                      }
                                                  }
                                                  else
                                                      result = null; // keep original
                                              }
                                              else {
                                                  // Only part of the new text fits, so its first keep
                                                  // characters are taken. Example: keep 1 with source
                                                  // "45" gives "4".
                                                  result = source.subSequence(start, start + keep);
                                              }
                                              return result;
                                          }
                                      }
                });
                edit.setWidth(50);
                edit.setInputType(InputType.TYPE_CLASS_NUMBER);
            }
            
            LinearLayout.LayoutParams linPara = new LinearLayout.LayoutParams( 
                    LinearLayout.LayoutParams.FILL_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            linPara.setMargins(20, 0, 20, 0);
            TextView inputIPLabel = new TextView(mContext);
            inputIPLabel.setText("Input a IP address");
            inputIPLabel.setGravity(Gravity.LEFT);
            pRootLayout.addView(inputIPLabel, linPara);
            
            linPara.setMargins(20, 5, 20, 0);
            pRootLayout.addView(mInputIPTableLayout, linPara);
        }
    }

    private void echoPlainUISetup(LinearLayout pLayout) {
        // Clears the text, hint and input type left from an earlier setup before the field is
        // added again.
        clearEditTextState(mPlainInputField, false);
        pLayout.addView(mPlainLabel);
        pLayout.addView(mPlainInputField);
        // A null default input leaves the field empty.
        if (mUAPd.mDefaultInput != null) {
            mPlainInputField.setText(mUAPd.mDefaultInput);
        }
    }
    
    private void echoMaskedUISetup(LinearLayout pLayout) {
        clearEditTextState(mMaskedInputField, true);
        pLayout.addView(mMaskedLabel);
        pLayout.addView(mMaskedInputField);
        if (mUAPd.mDefaultInput != null) {
            mMaskedInputField.setText(mUAPd.mDefaultInput);
        }        
    }

    /**
     * Restores the input type recorded in onCreate(). Only the masked field gets its
     * transformation method back, since only it is ever given a password transformation.
     */
    private void clearEditTextState(EditText pEditText, boolean pIsPasswd) {
        pEditText.setText(""); 
        pEditText.setHint("");
        if (pIsPasswd) {
            pEditText.setInputType(mMaskedFieldDefaultInputType);
            pEditText.setTransformationMethod(mDefaultTransformationMethod);
        }
        else {
            pEditText.setInputType(mPlainFieldDefaultInputType);
        }
    }

    @Override
    public void onClick(DialogInterface pDialog, int pWhich) {
        switch(pWhich){
        case DialogInterface.BUTTON_NEGATIVE :
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                mService.notifyUIAlertDialogResult(CMService.UIAlertResult.CANCEL.ordinal(), -1, false, null);
            } 
            catch (RemoteException e) {
                e.printStackTrace();
            }
            break;
            
        case DialogInterface.BUTTON_POSITIVE :
            pDialog.dismiss();
            mTimer.cancelTimer();
            try {
                // The IP fields are read whatever the echo type, as they are the only fields shown
                // for IP_ADDRESS; otherwise the echo type decides which field is read.
                if ("IP_ADDRESS".equals(mUAPd.mInputType) || ("PLAIN".equals(mUAPd.mEchoType)) || ("UNDEFINED".equals(mUAPd.mEchoType))) {
                    if ("IP_ADDRESS".equals(mUAPd.mInputType)) {
                        String inputRslt = "";
                        for (EditText edit : mInputIPField) {
                            inputRslt += edit.getText() + ".";
                        }
                        inputRslt = inputRslt.substring(0, inputRslt.length() - 1);
                        CMLog.logD(this, "input result: " + inputRslt, true);
                        mService.notifyUIAlertDialogResult(CMService.UIAlertResult.INPUT.ordinal(), -1, false, inputRslt);
                    }
                    else {
                        // pass plain text to card
                        if (mPlainInputField != null) {
                            CMLog.logD(this, mPlainInputField.getText().toString(), true);
                            mService.notifyUIAlertDialogResult(CMService.UIAlertResult.INPUT.ordinal(), -1, false, mPlainInputField.getText().toString());
                        }
                        else {
                            CMLog.logHighlightE(this, "mDialog.findViewById(plain_input_field) return null");
                        }
                    }
                }
                else if ("MASKED".equals(mUAPd.mEchoType)) {
                    // pass masked text to card
                    if (mMaskedInputField != null) {
                        // Only a fixed message is logged, never the masked text itself.
                        CMLog.logD(this, "masked input received", true);
                        mService.notifyUIAlertDialogResult(CMService.UIAlertResult.INPUT.ordinal(), -1, false, mMaskedInputField.getText().toString());
                    }
                    else {
                        CMLog.logHighlightE(this, "mDialog.findViewById(password_input_field) return null");
                    }
                }
                else {
                    // Caught below, so an unhandled echo type only prints a stack trace and sends
                    // no result.
                    throw new UnsupportdTypeException("Some echoType of \"Input UI_Alert Command\" not be proccessed.");
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            } catch (UnsupportdTypeException e) {
                e.printStackTrace();
            }        
            break;
        } //end of switch
    } //end of onClick
}
