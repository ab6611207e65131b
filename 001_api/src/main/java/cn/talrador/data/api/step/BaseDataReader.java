/*
 * Base for batch readers: the logger and plugin name follow the runtime subclass, and the target
 * view name set through the interface is kept for subclasses.
 */
package cn.talrador.data.api.step;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDataReader implements DataReader
{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected String targetViewName;

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public void setTargetViewName(String viewName)
	{
		this.targetViewName = viewName;
	}
}
