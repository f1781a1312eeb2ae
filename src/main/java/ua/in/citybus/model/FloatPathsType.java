/*
 * Captures the generic type List<float[]> so Gson can deserialize route path JSON despite type
 * erasure.
 */
package ua.in.citybus.model;

import java.util.List;

final class FloatPathsType extends com.google.gson.reflect.TypeToken<List<float[]>> {
}
