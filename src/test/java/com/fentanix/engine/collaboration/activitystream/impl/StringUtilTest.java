package com.fentanix.engine.collaboration.activitystream.impl;

import static org.junit.jupiter.api.Assertions.*;

import java.net.URLDecoder;

import org.junit.jupiter.api.Test;

/**
 * A document title goes into the activity stream file link percent-encoded byte by byte, and the
 * link must decode back to the title.
 */
public class StringUtilTest {

  @Test
  void titleWithTabDecodesBack() throws Exception {
    assertEquals("Q1\tplan", URLDecoder.decode(StringUtil.encodeUTF8("Q1\tplan"), "UTF-8"));
  }
}
