/*
 * Shared base for the inbound and outbound streams: it fixes default identity values and assembles
 * an AppConfig from the overridable getters, so a subclass changes its advertised metadata only by
 * overriding those getters.
 */
package unnamed;

public abstract class AbstractStream extends AppInfo2 {
	protected final String name;

	AbstractStream(String name, AppHost host) {
		super(host);
		// This name becomes the component name; InboundStream passes null for both the name and
		// the host.
		this.name = name;
	}

	public String getSubtype() {
		return "none";
	}

	public int getMode() {
		return 0;
	}

	@Override
	public String getPackageName() {
		return "";
	}

	@Override
	public String getComponentName() {
		return name;
	}

	@Override
	public int getPriority() {
		return -268435455;
	}

	@Override
	public int getType() {
		return 0;
	}

	@Override
	public AppConfig getMetadata() {
		AppConfig config = new AppConfig();
		config.componentName = this.getComponentName();
		config.label = this.getLabel();
		config.category = this.getCategory();
		config.priority = this.getPriority();
		config.subtype = this.getSubtype();
		config.mode = this.getMode();
		config.description = this.getDescription();
		return config;
	}
}
