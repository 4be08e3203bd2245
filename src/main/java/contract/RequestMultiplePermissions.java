/*
 * Contract for asking for several Android runtime permissions at once through the androidx
 * request-permissions action. createIntent stores the permission names in an Intent extra.
 * getSynchronousResult returns a result without launching anything only when every name is already
 * granted, mapping each one to true. parseResult pairs the returned names with their grant codes
 * into a map from name to Boolean. Inputs are cast from Object to String[], so any other input
 * type fails with a ClassCastException.
 */
package contract;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import kotlin.ranges.RangesKt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import kotlin.Pair;
import kotlin.TuplesKt;

import kotlin.collections.ArraysKt;
import kotlin.collections.CollectionsKt;
import kotlin.collections.MapsKt;

import kotlin.jvm.internal.Intrinsics;
import kotlin.jvm.internal.DefaultConstructorMarker;

@SuppressWarnings("unchecked")
public final class RequestMultiplePermissions extends ActivityResultContract
{
	/**
	 * Shared instance that builds the request Intent for both createIntent and buildIntent.
	 */
	public static final PermissionsCompanion Companion = new PermissionsCompanion(null);

	public static final class PermissionsCompanion
	{
		/**
		 * The marker argument is ignored; this only calls the private constructor.
		 */
		public PermissionsCompanion(DefaultConstructorMarker marker)
		{
			this();
		}

		private PermissionsCompanion()
		{
		}

		public final Intent createIntent(String[] input)
		{
			Intrinsics.checkNotNullParameter(input, "input");
			Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS");
			// The same permission array is read back by parseResult under this extra key.
			Intent inputIntent = intent.putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
			Intrinsics.checkNotNullExpressionValue(inputIntent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
			return inputIntent;
		}
	}

	@Override
	public Intent createIntent(Context context, Object input)
	{
		return buildIntent(context, (String[]) input);
	}

	@Override
	public SynchronousResult getSynchronousResult(Context context, Object input)
	{
		return checkPermissions(context, (String[]) input);
	}

	public Intent buildIntent(Context context, String[] input)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(input, "input");
		return Companion.createIntent(input);
	}

	public RequestMultiplePermissions.SynchronousResult checkPermissions(Context context, String[] permissions)
	{
		Intrinsics.checkNotNullParameter(context, "context");
		Intrinsics.checkNotNullParameter(permissions, "input");
		// An empty request is answered at once with an empty map, so nothing needs to be launched.
		if (permissions.length == 0)
		{
			return new RequestMultiplePermissions.SynchronousResult(MapsKt.emptyMap());
		}
		int i = permissions.length;
		for (int j = 0; j < i; ++j)
		{
			String string = permissions[j];
			// A single missing permission returns null, so the permission request must actually be launched.
			if (ContextCompat.checkSelfPermission(context, string) == PackageManager.PERMISSION_GRANTED)
				continue;
			return null;
		}
		i = permissions.length;
		// Sized so the map holds every permission without resizing, and never below 16.
		int j = RangesKt.coerceAtLeast(MapsKt.mapCapacity(i), 16);
		LinkedHashMap<Object, Object> linkedHashMap = new LinkedHashMap<Object, Object>(j);
		j = permissions.length;
		for (i = 0; i < j; ++i)
		{
			String string = permissions[i];
			Pair pair = TuplesKt.to(string, Boolean.TRUE);
			// Insertion order follows the input array; a repeated name keeps a single entry.
			linkedHashMap.put(pair.getFirst(), pair.getSecond());
		}
		return new RequestMultiplePermissions.SynchronousResult(linkedHashMap);
	}

	@Override
	public Map parseResult(int resultCode, Intent intent)
	{
		// Any code but RESULT_OK, or a missing intent or extra, yields an empty map.
		if (resultCode != Activity.RESULT_OK)
		{
			return MapsKt.emptyMap();
		}
		if (intent == null)
		{
			return MapsKt.emptyMap();
		}
		String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
		int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
		if (grantResults != null && permissions != null)
		{
			Collection<Boolean> granted = new ArrayList<Boolean>(grantResults.length);
			for (int result : grantResults)
			{
				// The results are paired with the names in array order.
				granted.add(result == PackageManager.PERMISSION_GRANTED);
			}
			// zip stops at the shorter list, so extra names or extra codes are dropped; if a name
			// appears twice, the later pair overwrites the earlier one in the map.
			return MapsKt.toMap(CollectionsKt.zip(ArraysKt.asList(permissions), granted));
		}
		return MapsKt.emptyMap();
	}
}
