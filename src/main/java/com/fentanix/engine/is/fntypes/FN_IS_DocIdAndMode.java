package com.fentanix.engine.is.fntypes;

/**
 * Pairs a document id with one of the CFS_MODE constants. Nothing checks the mode, and the
 * no-argument constructor leaves id and mode at 0, which matches no constant.
 */
public class FN_IS_DocIdAndMode {
	// consts:
	// mode that indicates  that the cfs was sent from web.
	public static final int CFS_MODE_FROM_WORKPLACE = 1;
	// mode that indicates  that the cfs has two  cfs entries: one
	// with id X in another OS and one with id Y in the IS cat. 
	// in this case, docId = X. 
	public static final int CFS_MODE_FROM_IS_TWIN_CAT_ENTS = 2;
	// mode that indicates  that the cfs has only one entry, that
	// is in the IS cat, but not twin in others.
	public static final int CFS_MODE_FROM_IS_NO_IS_CAT_ENT = 3;
	// this indicates that there is a twin cfs, both in the IS and 
	// in the other OS, but the external os is different from IS external OS.
	public static final int CFS_MODE_FROM_IS_TWIN_OS_MISMATCH = 4;
	
	
	private long m_docId;
	private int m_mode;
	
	public FN_IS_DocIdAndMode(){
	}
	
	public FN_IS_DocIdAndMode(long docId, int mode){
		m_docId = docId;
		m_mode = mode;
	}
	
	public void setDocId(long docId){
		m_docId = docId;
	}
	
	public long getDocId(){
		return m_docId;
	}
	
	public void setMode(int mode){
		m_mode = mode;
	}
	
	public int getMode(){
		return m_mode;
		
	}
	
    @Override
    public String toString(){
    	return new StringBuilder()
    	.append("docId = ").append(m_docId).append("\n")
    	.append("mode  = ").append(m_mode).append("\n")
    	.toString();
    }
	
}
