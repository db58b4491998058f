package mirevel.context;

import com.google.common.base.Strings;
import com.google.common.collect.Maps;

import java.util.Map;

/**
 * 按类型和可选名称保存的实例注册表
 */
public class Context {

	private static final Map<String, Object> instances = Maps.newConcurrentMap();

	public static <T> T getInstance(Class<T> type) {
		return getInstance(type, null);
	}

	/**
	 * @return the instance registered for the type under the name, or null
	 */
	public static <T> T getInstance(Class<T> type, String name) {
		return type.cast(instances.get(key(type, name)));
	}

	/**
	 * Registers the instance for the type under the name (null for the default one), replacing
	 * the one registered before.
	 */
	public static <T> void register(Class<T> type, String name, T instance) {
		instances.put(key(type, name), instance);
	}

	private static String key(Class<?> type, String name) {
		return type.getName() + "#" + Strings.nullToEmpty(name);
	}
}
