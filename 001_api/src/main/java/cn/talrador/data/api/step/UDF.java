/*
 * Plugin for user-defined functions, carrying an alias besides its lookup name.
 */
package cn.talrador.data.api.step;

public interface UDF extends DataPlugin
{
	public String getAlias();
}
