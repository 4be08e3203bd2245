/*
 * Contract that launches an Intent given by the caller unchanged and returns the result code with
 * its data Intent as an androidx ActivityResult. Its companion has no members beyond its
 * constructors.
 */
package contract;

import android.content.Context;
import android.content.Intent;

import androidx.activity.result.ActivityResult;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

public final class StartActivityForResult extends ActivityResultContract
{
	public static final StartActivityCompanion Companion = new StartActivityCompanion(null);

	public static final class StartActivityCompanion
	{
		public StartActivityCompanion(DefaultConstructorMarker marker)
		{
			this();
		}

		private StartActivityCompanion()
		{
		}
	}

	@Override
	public Intent createIntent(Context context, Object input)
	{
		return buildIntent(context, (Intent) input);
	}

	/**
	 * Only checks that both arguments are non-null; the caller's own Intent is returned.
	 */
	public Intent buildIntent(Context context, Intent input)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(input, "input");
		return input;
	}

	@Override
	public ActivityResult parseResult(int resultCode, Intent intent)
	{
		// Any result code is accepted, and a null Intent is passed through into the
		// ActivityResult.
		return new ActivityResult(resultCode, intent);
	}
}
