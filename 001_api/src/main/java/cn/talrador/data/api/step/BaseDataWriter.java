/*
 * Gives each writer a logger named for its runtime class, reports the class's simple name as the
 * plugin name, and keeps the SQL passed to setQuery in query for subclasses.
 */
package cn.talrador.data.api.step;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class BaseDataWriter implements DataWriter
{
	protected Logger logger = LoggerFactory.getLogger(this.getClass());

	protected String query;

	@Override
	public String getName()
	{
		return this.getClass().getSimpleName();
	}

	@Override
	public void setQuery(String sql)
	{
		this.query = sql;
	}
}
