package com.ibm.watson.pml.policy.spl;

import java.util.ArrayList;
import java.util.List;

/** An instance SPL policies are evaluated on in the tests: a property read by a getter, one method. */
public class Account
{
	private final String owner;
	private final int balance;
	public final List<String> notices = new ArrayList<String>();

	public Account(String owner, int balance)
	{
		this.owner = owner;
		this.balance = balance;
	}

	public String getOwner()
	{
		return owner;
	}

	public int getBalance()
	{
		return balance;
	}

	public void notice(String text, int amount)
	{
		notices.add(text + ":" + amount);
	}
}
