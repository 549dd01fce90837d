/*
 * Serializable record pairing an id and a device id with a version string, all held as strings and
 * passed through plain getters and setters with no checks.
 */
package com.belnemex.syn.model;

import java.io.Serializable;

/**
 * @Class: TerminalVersion.java  
 * @Description: 终端设备版本号
 */
public class TerminalVersion implements Serializable{
	private static final long serialVersionUID = 7745032187190745262L;

	private String id;
	private String did;
	/**
	 * Stored as text; nothing here parses or compares versions.
	 */
	private String version;
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public String getDid() {
		return did;
	}
	public void setDid(String did) {
		this.did = did;
	}
	public String getVersion() {
		return version;
	}
	public void setVersion(String version) {
		this.version = version;
	}
}
