package com.privitra.common.util;

import android.content.Context;

public final class ResourceIds
{
	/** The id of the resource of this type and name in the app's package, 0 when there is none. */
	public static int getId(Context ctx, String type, String name)
	{
		return ctx.getResources().getIdentifier(name, type, ctx.getPackageName());
	}
}
