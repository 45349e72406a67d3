/*
 * One entry of the service's file list; every field, length included, is a string. Its name is the
 * same as java.io.File, so classes in this package that need the latter import it explicitly.
 */
package syrelio.sdk;

/**
 * One entry of the service's file list.
 */
public class File 
{
	public String id;
	public String active;
	public String createdByUserId;
	public String createdDate;
	public String type;
	public String folder;
	public String name;
	public String length;
	public String token;
}
