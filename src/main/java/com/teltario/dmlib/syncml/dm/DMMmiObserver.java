package com.teltario.dmlib.syncml.dm;

import com.teltario.dmlib.syncml.message.command.Alert;
import com.teltario.dmlib.vdm.MmiObserver;

public class DMMmiObserver implements MmiObserver
{
	private Alert mAlert;

	/** Whether the info message has been closed. default is false. */
	private boolean mDisplayResult = false;

	/** The result of confirmation dialog. default is false. */
	private boolean mConfirmationResult;

	/** The result of input user prompt dialog. default is null. */
	private String mInputResult;

	/** The result of choice user prompt dialog. default is 0. */
	private int mChoiceResult;

	/** Whether the MMI event is cancelled or not. default is false. */
	private boolean mIsCancelled = false;

	/** Whether the MMI event is timeout or not. default is false. */
	private boolean mIsTimeout = false;

	public DMMmiObserver( Alert alert )
	{
		mAlert = alert;
	}

	@Override
	public void notifyInfoMsgClosed( )
	{
		if ( mAlert != null )
		{
			mDisplayResult = true;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	@Override
	public void notifyConfirmationResult( boolean confirmed )
	{
		if ( mAlert != null )
		{
			mConfirmationResult = confirmed;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	@Override
	public void notifyInputResult( String input )
	{
		if ( mAlert != null )
		{
			mInputResult = input;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	@Override
	public void notifyChoicelistSelection( int choice )
	{
		if ( mAlert != null )
		{
			mChoiceResult = choice;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	@Override
	public void notifyCancelEvent( )
	{
		if ( mAlert != null )
		{
			mIsCancelled = true;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	@Override
	public void notifyTimeoutEvent( )
	{
		if ( mAlert != null )
		{
			mIsTimeout = true;
			synchronized ( mAlert )
			{
				mAlert.notifyAll( );
			}
		}
	}

	public boolean getConfirmationResult( )
	{
		return mConfirmationResult;
	}

	public boolean getIsCancelled( )
	{
		return mIsCancelled;
	}

	public boolean getIsTimeout( )
	{
		return mIsTimeout;
	}

	public String getInputResult( )
	{
		return mInputResult;
	}

	public int getChoiceResult( )
	{
		return mChoiceResult;
	}

}
