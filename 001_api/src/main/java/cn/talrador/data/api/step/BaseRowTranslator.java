/*
 * Base for row translators: the logger and plugin name both come from the runtime subclass.
 */
package cn.talrador.data.api.step;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseRowTranslator implements RowTranslator
{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}
}
