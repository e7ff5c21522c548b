// Stand-in for the platform's text processor: with no filter registered here, it hands the text back.
package org.exoplatform.social.common.xmlprocessor;

public class XMLProcessor {

  public String process(String input) {
    return input;
  }
}
