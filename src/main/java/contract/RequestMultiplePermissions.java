package contract;

import android.content.Context;
import android.content.Intent;

import androidx.core.content.ContextCompat;

import ranges.RangeUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

import tuples.Pair;
import tuples.PairFactory;

import collections.ArrayUtils;
import collections.ListUtils;
import collections.MapUtils;

import runtime.Checks;
import runtime.ConstructorMarker;

@SuppressWarnings("unchecked")
public final class RequestMultiplePermissions extends ActivityResultContract
{
	public static final PermissionsCompanion Companion = new PermissionsCompanion(null);

	public static final class PermissionsCompanion
	{
		public PermissionsCompanion(ConstructorMarker marker)
		{
			this();
		}

		private PermissionsCompanion()
		{
		}

		public final Intent createIntent(String[] input)
		{
			Checks.checkNotNullParameter(input, "input");
			Intent intent = new Intent("androidx.activity.result.contract.action.REQUEST_PERMISSIONS");
			Intent inputIntent = intent.putExtra("androidx.activity.result.contract.extra.PERMISSIONS", input);
			Checks.checkNotNullExpressionValue(inputIntent, "Intent(ACTION_REQUEST_PE\u2026EXTRA_PERMISSIONS, input)");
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
		Checks.checkNotNullParameter(context, "context");
		Checks.checkNotNullParameter(input, "input");
		return Companion.createIntent(input);
	}

	public RequestMultiplePermissions.SynchronousResult checkPermissions(Context context, String[] permissions)
	{
		Checks.checkNotNullParameter(context, "context");
		Checks.checkNotNullParameter(permissions, "input");
		// An empty request completes at once with an empty map.
		if (permissions.length == 0)
		{
			return new RequestMultiplePermissions.SynchronousResult(MapUtils.emptyMap());
		}
		int i = permissions.length;
		for (int j = 0; j < i; ++j)
		{
			String string = permissions[j];
			// 0 is PERMISSION_GRANTED. A single missing permission returns null, so the permission
			// request must actually be launched.
			if (ContextCompat.checkSelfPermission(context, string) == 0)
				continue;
			return null;
		}
		i = permissions.length;
		// Sized from the permission count, with a minimum of 16. The LinkedHashMap keeps request
		// order, and duplicate names collapse to one entry.
		int j = RangeUtils.coerceAtLeast(MapUtils.mapCapacity(i), 16);
		LinkedHashMap<Object, Object> linkedHashMap = new LinkedHashMap<Object, Object>(j);
		j = permissions.length;
		for (i = 0; i < j; ++i)
		{
			String string = permissions[i];
			Pair pair = PairFactory.create(string, Boolean.TRUE);
			linkedHashMap.put(pair.getFirst(), pair.getSecond());
		}
		return new RequestMultiplePermissions.SynchronousResult(linkedHashMap);
	}

	@Override
	public Map parseResult(int resultCode, Intent intent)
	{
		// -1 is RESULT_OK. Any other code, or a missing intent or extra, yields an empty map.
		if (resultCode != -1)
		{
			return MapUtils.emptyMap();
		}
		if (intent == null)
		{
			return MapUtils.emptyMap();
		}
		String[] permissions = intent.getStringArrayExtra("androidx.activity.result.contract.extra.PERMISSIONS");
		int[] grantResults = intent.getIntArrayExtra("androidx.activity.result.contract.extra.PERMISSION_GRANT_RESULTS");
		if (grantResults != null && permissions != null)
		{
			Collection<Boolean> granted = new ArrayList<Boolean>(grantResults.length);
			for (int result : grantResults)
			{
				// A grant result of 0 means granted. The results are paired with the names in
				// array order.
				granted.add(result == 0);
			}
			return MapUtils.toMap(ListUtils.zip(ArrayUtils.asList(permissions), granted));
		}
		return MapUtils.emptyMap();
	}
}
