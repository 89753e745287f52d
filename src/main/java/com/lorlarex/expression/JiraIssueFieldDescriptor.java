package com.lorlarex.expression;

/**
 * Describes a Jira issue field as Jira's /rest/api/2/field lists it: name, id and schema.
 */
public class JiraIssueFieldDescriptor
{
	public String name;
	public String id;
	public boolean isCustom;
	/** Schema type: string, number, date, array, ... */
	public String type;
	/** Custom field type of the schema */
	public String custom;
	/** Type of the items of an array */
	public String items;
	/** System field of the schema */
	public String system;

	public JiraIssueFieldDescriptor(String name, String id, boolean isCustom, String type, String custom, String items,
			String system)
	{
		this.name = name;
		this.id = id;
		this.isCustom = isCustom;
		this.type = type;
		this.custom = custom;
		this.items = items;
		this.system = system;
	}
}
