package mirevel.dsl.injector;

import mirevel.context.Context;

/**
 * Hands modules the instances registered in Context.
 */
public class InjectorProvider {

	public <T> T getInstance(Class<T> type) {
		return Context.getInstance(type);
	}
}
