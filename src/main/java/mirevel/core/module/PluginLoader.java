/*
 * Loads the modules named in a config element and turns other config elements into entries of
 * shared extension points. load runs three passes in a fixed order: it creates each module and
 * calls its DefineExtentionPoint methods, which can register list extensions through
 * defineListExtention; it then binds each top-level element whose name is registered to a new
 * instance of the registered type; finally it calls the modules' AfterConfigInjector methods.
 * Module methods get their arguments by parameter type from the map built in invoke.
 */
package mirevel.core.module;

import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Map;

import org.dom4j.Element;

import mirevel.annotations.Attr;
import mirevel.annotations.Text;
import mirevel.dsl.injector.AfterConfigInjector;
import mirevel.dsl.injector.InjectorProvider;
import mirevel.extention.ExtentionPoints;
import mirevel.extention.ExtentionPoints.DefineExtentionPoint;

/**
 * 加载配置中的模块, 并把配置元素绑定到模块定义的扩展点
 */
public class PluginLoader {

	/**
	 * Element name to entry class, filled in during the first pass of load, so only names defined
	 * by then are bound; registering a name again keeps the later type.
	 */
	private final Map<String, Class<?>> listExtentions = Maps.newHashMap();

	private final ExtentionPoints extentionPoints = new ExtentionPoints();

	public void defineListExtention(String name, Class<?> type) {
		listExtentions.put(name, type);
	}

	/**
	 * Creates each &lt;module class="..."/&gt; of the config, lets it define its extension points,
	 * binds the config elements named after a list extension, then calls the modules'
	 * AfterConfigInjector methods. What a module method throws is thrown from here.
	 */
	public void load(Element config) throws Exception {
		List<Object> modules = Lists.newArrayList();
		for (Element element : config.elements("module")) {
			Object module = Class.forName(element.attributeValue("class")).newInstance();
			modules.add(module);
			invoke(module, DefineExtentionPoint.class);
		}
		// Runs only after every module is defined, so an element is bound no matter where its
		// module appears in the config; module elements are seen here too but are skipped unless
		// "module" was registered.
		for (Element element : config.elements()) {
			Class<?> type = listExtentions.get(element.getName());
			if (type != null) {
				// Entries are appended under the element name in document order.
				extentionPoints.add(element.getName(), bind(element, type));
			}
		}
		for (Object module : modules) {
			invoke(module, AfterConfigInjector.class);
		}
	}

	/**
	 * Needs a no-argument constructor of any visibility; only the type's own declared fields are
	 * set, an absent attribute sets null, and a field carrying both annotations gets the
	 * attribute.
	 */
	private Object bind(Element element, Class<?> type) throws Exception {
		Constructor<?> constructor = type.getDeclaredConstructor();
		constructor.setAccessible(true);
		Object entry = constructor.newInstance();
		for (Field field : type.getDeclaredFields()) {
			field.setAccessible(true);
			if (field.isAnnotationPresent(Attr.class)) {
				field.set(entry, element.attributeValue(field.getAnnotation(Attr.class).value()));
			} else if (field.isAnnotationPresent(Text.class)) {
				field.set(entry, element.getText());
			}
		}
		return entry;
	}

	private void invoke(Object module, Class<? extends Annotation> annotation) throws Exception {
		// A parameter of any type not in this map receives null; each call makes a new
		// InjectorProvider.
		Map<Class<?>, Object> arguments = ImmutableMap.of(PluginLoader.class, this,
				ExtentionPoints.class, extentionPoints, InjectorProvider.class, new InjectorProvider());
		// getMethods includes public inherited methods and returns them in no fixed order.
		for (Method method : module.getClass().getMethods()) {
			if (method.isAnnotationPresent(annotation)) {
				Class<?>[] types = method.getParameterTypes();
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					args[i] = arguments.get(types[i]);
				}
				try {
					method.invoke(module, args);
				} catch (InvocationTargetException e) {
					// An Exception thrown by the module method is rethrown as is; an Error leaves
					// the InvocationTargetException to be thrown.
					Throwables.throwIfInstanceOf(e.getCause(), Exception.class);
					throw e;
				}
			}
		}
	}
}
