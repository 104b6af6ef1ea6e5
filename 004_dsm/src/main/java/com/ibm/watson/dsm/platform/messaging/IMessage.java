package com.ibm.watson.dsm.platform.messaging;

import java.io.Serializable;

/**
 * This is the interface for IMessages
 */
public interface IMessage extends Serializable
{
}
