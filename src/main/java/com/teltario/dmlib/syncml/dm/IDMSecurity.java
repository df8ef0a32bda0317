package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.message.common.Cred;

import java.io.UnsupportedEncodingException;

public interface IDMSecurity
{

  /**
   * Checks a credential, encoding text with the given charset; declares exceptions for unsupported
   * encodings and invalid arguments.
   */
  public boolean syncMLAuthMatches(Cred cred, String charsetName) throws UnsupportedEncodingException, IllegalArgumentException;
}
