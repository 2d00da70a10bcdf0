// Stand-in for the media server host: collection helpers.
package com.lanteza.util;

import java.util.Collection;

public class CollectionUtils
{
	public static boolean isEmpty(Collection<?> collection)
	{
		return collection == null || collection.isEmpty();
	}
}
