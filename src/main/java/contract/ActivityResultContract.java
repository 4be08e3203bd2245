/*
 * Base contract that turns an untyped input into an Intent to launch and a result code plus Intent
 * into an output. getSynchronousResult only checks the context and returns null unless a subclass
 * overrides it.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import kotlin.jvm.internal.Intrinsics;

public abstract class ActivityResultContract
{
	public abstract Intent createIntent(Context context, Object input);

	public abstract Object parseResult(int resultCode, Intent intent);

	public SynchronousResult getSynchronousResult(Context context, Object input)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		return null;
	}

	/**
	 * Holds a result value produced without launching an Intent.
	 */
	public static final class SynchronousResult
	{
		private final Object value;

		public SynchronousResult(Object value)
		{
			super();
			this.value = value;
		}

		public final Object getValue()
		{
			return this.value;
		}
	}
}
