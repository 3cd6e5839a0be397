package com.cyvaza.wireless.webcontainner;

public interface SessionedRecvHandler {
    public void doWork_WithinSession(Object[] paras) throws Exception;
}
