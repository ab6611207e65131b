/*
 * Job definition holding an id and its list of steps, deserialized by JobLoader.
 */
package cn.talrador.data.api.util;

import java.util.List;

public class JobDef
{
	private String jobId;

	private List<JobStep> steps;

	public String getJobId()
	{
		return jobId;
	}

	public List<JobStep> getSteps()
	{
		return steps;
	}
}
