/*
 * Empty base for message senders; it adds nothing to IMessageSender.
 */
package com.ibm.watson.dsm.platform.messaging;

public abstract class AbstractMessageSender implements IMessageSender
{
}
