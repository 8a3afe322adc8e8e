package app.instance;

/**
 * The one shared Instance, read through Holder.instance (GlobalInstance.kt).
 */
public class Instance {

	private static final Instance INSTANCE = new Instance();

	public static Instance getInstance() {
		return INSTANCE;
	}
}
