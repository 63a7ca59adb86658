package com.fentanix.apiimpl.query.parser;

/**
 * The operator of a FolderPredicate; its text is the keyword as written, INFOLDER or INSUBFOLDER.
 */
public class FolderOp extends SimpleNode
{
    public FolderOp(int id)
    {
        super(id);
    }
}
