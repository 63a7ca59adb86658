package com.fentanix.engine.authentication.kerberos.asn1;

/**
 * Provides the ability to walk through a DER and find the 
 * one wanted.  Uses a "crumbs" path to identify a path from
 * the root Der down to a specific inner Der.  The crumbs are
 * a sequence of tags separated by "/" characters, like
 * "@0/@2/1/@0".  A universal element is named by "@" and its
 * position in the enclosing constructed, a context-specific tag
 * by its number, an application tag by "A" and its number and a
 * private tag by "P" and its number.
 */
public class DerWalker implements DerConstants {

  // Should be enough for reasonable use without time-and-space consuming
  // extra allocations.
  private static final int MAX_NESTING = 100;

  /**
   * Holds one level of the walk: the element at this level, its child elements, the index of the
   * child last returned, and the crumbs length where the children's names begin.
   */
  private static class DerInfo {
    Der der;
    Der inner[];
    int innerPos;
    int crumbsPos;
    boolean isAfterExplicitTag;
  }
  
  private int nesting;
  /**
   * Walks are limited to 100 levels, and fetchInner throws IllegalStateException at that depth.
   * Each explicit tag takes two levels.
   */
  private DerInfo derStack[] = new DerInfo[MAX_NESTING];
  private StringBuffer crumbs = new StringBuffer();
  private int savedNesting;
  /**
   * saveState copies the fields of each DerInfo, so saved and live entries are separate objects.
   */
  private DerInfo savedStack[] = new DerInfo[MAX_NESTING];
  private String savedCrumbs;
  private String lastFindString;

  /**
   * Create a Der walker for the given top-level Der.
   */
  public DerWalker(Der der) {
    for (int i = 0; i < MAX_NESTING; ++i) {
      derStack[i] = new DerInfo();
    }
    // Level 0 is a pseudo-parent holding the root as its only child. Nesting 0 means the walk is
    // before the root or past the end.
    derStack[0].inner = new Der[]{der};
    rewind();
  }

  /**
   * Rewind to be ready for {@link #next()}.
   */
  public void rewind() {
    nesting = 0;
    // An index of -1 means the root has not been returned yet. An index of 0 at level 0 means the
    // walk is over.
    derStack[0].innerPos = -1;
  }
  
  /**
   * Return a String describing the current Der location
   * as a sequence of crumbs separated by slashes.
   */
  public String getCrumbs() {
    return crumbs.toString();
  }
  
  /**
   * Get the next Der.  Call repeatedly to walk through the DER.
   */
  public Der next() {
    // The walk is depth-first pre-order: a constructed element is returned before its children.
    DerInfo di = derStack[nesting];
    if (nesting == 0) {
      if (di.innerPos == 0) {
        return null;
      }
      di.innerPos = 0;
    }
    else {
      while (nesting > 0) {
        // A primitive (inner null) or a level whose children are used up is popped. Reaching level
        // 0 ends the walk, and later calls keep returning null until rewind().
        if (di.inner == null  ||  di.innerPos + 1 >= di.inner.length) {
          di = derStack[--nesting];
          if (nesting == 0) {
            return null;
          }
        }
        else {
          break;
        }
      }
      ++di.innerPos;
    }
    // next innerPos
    return fetchInner();
  }
  
  /**
   * Return the next Der sideways of the current nesting.  Call repeatedly
   * to go to the next side-by-side Der.
   */
  public Der nextSideways() {
    if (nesting == 0) {
      return null;
    }
    // Any value past the children count marks this level as used up, so next() moves to the
    // following sibling. The value stays far from overflow on the +1.
    derStack[nesting].innerPos = 1000000000;
    return next();
  }

  /** 
   * Get the previous Der.  Call repeatedly to walk backwards through
   * the DER.
   */
  public Der prev() {
    Der der = null;
    DerInfo di = derStack[nesting];
    while (nesting > 0) {
      // Popping from an explicit tag's content also pops the tag level, since both were pushed
      // together.
      if (di.inner == null  ||  di.innerPos < 0) {
        // Passed either an empty SEQ or at end of <nesting> constructed
        if (di.isAfterExplicitTag) {
          --nesting;
        }
        di = derStack[--nesting];
      }
      else if (di.innerPos == 0) {
        // At the start of a constructed; pop up one nesting level
        if (di.isAfterExplicitTag) {
          // The content of an explicit tag is never at level 1, because level 0 holds only the
          // root.
          if (--nesting == 0) {
            throw new IllegalStateException();
          }
        }
        // From the first child, prev() returns the parent element itself, re-fetched so the crumbs
        // point at it.
        di = derStack[--nesting];
        // Now whichever element in the parent constructed is associated with
        // this row.
        der = fetchInner();
        return der;
      }
      else {
        // Somewhere in the middle; prev to the prev
        break;
      }
    }
    
    if (nesting == 0) {
      // After rewind() the index is -1, so prev() starts from the last element of the whole tree.
      if (di.innerPos == 0) {
        return null;
      }
      di.innerPos = 0;
    }
    else {
      --di.innerPos;
    }
    // This descends through each constructed element to its last child, so the backward walk
    // reaches the last leaf. An empty constructed element is returned itself.
    do {
      der = fetchInner();
      if (der.isConstructed() ) {
        // Go to the last item in this constructed
        di = derStack[nesting];
        di.innerPos = di.inner.length - 1;
      }
      else {
        break;
      }
    }
    while (di.innerPos >= 0);
    return der;
  }
  
  /**
   * Fetch one level at the current innerPos.  If the Der is an explicit
   * tag, step into the tagged Der; if it is constructed, prepare to walk
   * its elements.
   * @return inner Der.
   */
  private Der fetchInner() {
    Der der = null;
    // The caller sets innerPos to the wanted child before calling.
    DerInfo di = derStack[nesting];
    der = di.inner[di.innerPos];
    String tagName = null;
    final int classNum = der.getClassNum();
    final int tagNum = der.getTagNum();
    switch (classNum) {
    case 0x80000000: // context-specific
      tagName = Integer.toString(tagNum);
      break;
    case 0x40000000: // application
      tagName = "A" + tagNum;
      break;
    case 0xC0000000: // private
      tagName = "P" + tagNum;
      break;
    default:
      tagName = "@" + di.innerPos;
      break;
    }
    // Crumbs are cut back to the parent's prefix so a sibling's name replaces the previous one,
    // e.g. "@0/@1" after "@0/@0".
    crumbs.setLength(di.crumbsPos);
    crumbs.append(tagName);
    if (++nesting >= MAX_NESTING) {
      throw new IllegalStateException();
    }
    // Now, bump the nesting to the new element.
    di = derStack[nesting];
    di.der = der;
    di.inner = null;
    di.innerPos = 0;
    di.isAfterExplicitTag = false;
    // An explicit tag pushes two levels: the tag, holding its single element at index 0, and the
    // content, flagged isAfterExplicitTag. The tag adds only its number to the crumbs, so "1/@0"
    // is the first child of a sequence inside tag [1].
    if (der.isExplicitTag()) {
      // Save the single inner Der for the tag (but we really walk
      // the Der that it is all about, not the outer tag).
      di.inner = der.getRawConstructedContent();
      di.crumbsPos = crumbs.length();
      der = di.inner[0];
      if (++nesting >= MAX_NESTING) {
        throw new IllegalStateException();
      }
      // Now, bump the nesting to the new element.
      di = derStack[nesting];
      di.der = der;
      di.inner = null;
      di.innerPos = 0;
      di.isAfterExplicitTag = true;
    }
    if (der.isConstructed()) {
      // Get the inner elements in its content, and position to return the
      // first element.
      di.inner = der.getRawConstructedContent();
      // Set to -1 so the next ++innerPos in next() selects child 0.
      di.innerPos = -1;
      crumbs.append('/');
    }
    di.crumbsPos = crumbs.length();
    return der;
  }
  
  /**
   * Get the current (next) Der.
   */
  public Der getCurrentDer() {
    if (nesting <= 0) {
      return null;
    }
    // For an explicit tag this returns the content, not the tag; see getExplicitTagDer().
    return derStack[nesting].der;
  }
  
  /**
   * Get the Der at the previous nesting level, but only if the current
   * Der is wrapped in an explicit tag.  Otherwise, return null.
   */
  public Der getExplicitTagDer() {
    if (nesting > 1   &&  derStack[nesting].isAfterExplicitTag) {
      return derStack[nesting - 1].der;
    }
    return null;
  }

  /**
   * Iterate with next() until at the crumbs path position.  Return that Der.
   * Internal table is updated to current position.
   * @param path
   * @return next Der or null if don't find that crumbs.
   */
  public Der findNextCrumbs(String path) {
    saveState();
    lastFindString = path;
    // The search starts with the current position, so a find returns the current element without
    // moving when the crumbs already match.
    Der der = derStack[nesting].der;
    final int len = path.length();
    while (true) {
      // Comparing lengths first avoids building a String for most positions.
      if (len == crumbs.length()  &&  // as fast as possible
          crumbs.toString().equals(path))
      {
        break;
      }
      der = next();
      if (der == null) {
        // Crumbs are cleared here before restoreState() puts back the saved nesting and crumbs.
        crumbs.setLength(0);
        break;
      }
    }
    if (der == null) {
      // Reset to previous position.
      restoreState();
    }
    return der;
  }

  /**
   * Iterate with prev() until at the crumbs path position.  Return that Der.
   * Internal table is updated to current position.
   * @param path
   * @return prev Der or null if don't find that crumbs.
   */
  public Der findPrevCrumbs(String path) {
    saveState();
    lastFindString = path;
    Der der = derStack[nesting].der;
    final int len = path.length();
    while (true) {
      if (len == crumbs.length()  &&  // as fast as possible
          crumbs.toString().equals(path))
      {
        break;
      }
      der = prev();
      if (der == null) {
        crumbs.setLength(0);
        break;
      }
    }
    if (der == null) {
      // Reset to previous position.
      restoreState();
    }
    return der;
  }

  private void saveState() {
    for (int i = 0; i <= nesting; ++i) {
      if (savedStack[i] == null) {
        savedStack[i] = new DerInfo();
      }
      copyInfo(derStack[i], savedStack[i]);
    }
    savedNesting = nesting;
    savedCrumbs = crumbs.toString();
  }

  private void restoreState() {
    for (int i = 0; i <= savedNesting; ++i) {
      copyInfo(savedStack[i], derStack[i]);
    }
    nesting = savedNesting;
    crumbs = new StringBuffer(savedCrumbs);
  }

  private static void copyInfo(DerInfo from, DerInfo to) {
    to.der = from.der;
    to.inner = from.inner;
    to.innerPos = from.innerPos;
    to.crumbsPos = from.crumbsPos;
    to.isAfterExplicitTag = from.isAfterExplicitTag;
  }
  
  /**
   * Get the String that requested the last find.
   */
  public String getLastFindString() {
    return lastFindString;
  }
  
  /**
   * Substitute the DER with the given new one.
   */
  public Der replace(Der der) {
    return replace(der, false);
  }
  
  /**
   * Substitute the DER with the given new one.
   */
  public Der replace(Der newDer, boolean isExplicitTagChanging) {
    if (nesting == 0  ||  newDer == null) {
      throw new IllegalStateException();
    }
    // With isExplicitTagChanging, the tag wrapping the current content is replaced rather than the
    // content.
    if (isExplicitTagChanging  &&  derStack[nesting].isAfterExplicitTag) {         
      if (--nesting == 0) {
        throw new IllegalStateException();
      }
    }
    DerInfo di = derStack[--nesting];
    // The new element goes into the parent's child array at the current index.
    di.inner[di.innerPos] = newDer;
    
    // Propagate up the derStack to fix lengths, etc.
    for (int i = nesting; i > 0; --i) {
      DerInfo info = derStack[i];
      info.der.setRawConstructedContent(info.inner);
    }
    // If the parent is an explicit tag, step back one more level so fetchInner re-enters the tag
    // and pushes both levels again.
    if (nesting > 0  &&  !derStack[nesting].isAfterExplicitTag
        &&  derStack[nesting].der.isExplicitTag()) {
      -- nesting;
    }

    // This re-fetches at the same index and returns the new element with the crumbs and stack
    // rebuilt.
    return fetchInner();
  }
  
  /**
   * Get the current nesting level.
   */
  public int getNesting() {
    return nesting;
  }

  /**
   * Output the details of the current state for debugging.
   */
  @Override
  public String toString() {
    StringBuffer buf = new StringBuffer(600);
    buf.append(getClass().getName());
    buf.append('@');
    buf.append(Integer.toHexString(hashCode()));
    buf.append('\n');
    buf.append("nesting=");
    buf.append(nesting);
    buf.append(", crumbs=");
    buf.append(crumbs.toString());
    buf.append(", derStack[0]: inner=@");
    buf.append(Integer.toHexString(derStack[0].inner[0].hashCode()));
    buf.append(", innerPos=");
    buf.append(derStack[0].innerPos);
    for (int i = 1; i <= nesting; ++i) {
      buf.append("\nderStack[");
      buf.append(i);
      buf.append("]: \"");
      DerInfo di = derStack[i];
      buf.append(crumbs.substring(0, di.crumbsPos));
      buf.append('"');
      if (di.isAfterExplicitTag) {
        buf.append(" tagged");
      }
      Der der = di.der;
      if (der == null) {
        buf.append("** Der is null **");
      }
      else {
        buf.append(": Der");
        if (di.inner != null) {
          if (di.inner != di.der.getRawConstructedContent()) {
            buf.append("** inner mismatch **");
          }
          buf.append(" [");
          buf.append(di.innerPos);
          buf.append(" of ");
          buf.append(di.inner.length);
          buf.append(']');
        }
        else {
          if (di.innerPos != 0) {
            buf.append("** innerPos != 0 **");
          }
          if (der.isConstructed()) {
            buf.append("** constructed has null inner **");
          }
        }
        buf.append(" class=");
        // The class is in the top two bits, giving a value from 0 to 3.
        buf.append(der.getClassNum() >>> 30);
        buf.append(", tag=");
        buf.append(der.getTagNum());
        buf.append(", len=");
        buf.append(der.getContentLength());
        buf.append(" @");
        buf.append(Integer.toHexString(der.hashCode()));
      }
    }
    return buf.toString();
  }
  
}
