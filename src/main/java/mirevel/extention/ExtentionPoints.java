package mirevel.extention;

import com.google.common.collect.ArrayListMultimap;
import com.google.common.collect.ListMultimap;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 保存每个列表扩展点的条目
 */
public class ExtentionPoints {

	/**
	 * Marks a module method that PluginLoader calls with itself, so the module can define its
	 * extension points.
	 */
	@Retention(RetentionPolicy.RUNTIME)
	@Target(ElementType.METHOD)
	public @interface DefineExtentionPoint {
	}

	private final ListMultimap<String, Object> entries = ArrayListMultimap.create();

	/**
	 * @return the entries of the list extension, or null when it has none
	 */
	@SuppressWarnings("unchecked")
	public <T> T getExtention(String name) {
		return entries.containsKey(name) ? (T) entries.get(name) : null;
	}

	public void add(String name, Object entry) {
		entries.put(name, entry);
	}
}
