package com.telvinia.afengine.executor.properties;

import java.io.Serializable;

/**
 * One system element of the systems XML, filled by Bos.setSystemsXML. remote holds the domain
 * element; the REST URL is remote followed by resturi.
 */
public class SourceSystem implements Serializable {

	private String name;
	private String password;
	private String remote;
	private String type;
	private String resturi;
	private String method;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public String getRemote() {
		return remote;
	}

	public void setRemote(String remote) {
		this.remote = remote;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getResturi() {
		return resturi;
	}

	public void setResturi(String resturi) {
		this.resturi = resturi;
	}

	public String getMethod() {
		return method;
	}

	public void setMethod(String method) {
		this.method = method;
	}
}
