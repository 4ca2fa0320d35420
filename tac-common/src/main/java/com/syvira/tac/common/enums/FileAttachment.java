/*
 * Tells a plain file apart from a work-item attachment by an integer key of 1 or 2.
 */
package com.syvira.tac.common.enums;

public enum FileAttachment {

    FILE(1), WORKITEM_ATTACHMENT(2);

    private int dbKey;
    private FileAttachment(int dbKey) {
        this.dbKey = dbKey;
    }

    public int getDbKey() {
        return dbKey;
    }

    private boolean is(int sourceType) {
        return dbKey == sourceType;
    }

    /**
     * Checks FILE first, then WORKITEM_ATTACHMENT. Any other key, such as 0, returns null.
     */
    public static FileAttachment get(int sourceType) {
        if(FILE.is(sourceType)) {
            return FILE;
        }
        if(WORKITEM_ATTACHMENT.is(sourceType)) {
            return WORKITEM_ATTACHMENT;
        }
        return null;
    }

}
