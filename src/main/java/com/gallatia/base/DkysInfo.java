/*
 * Holds one forwarding rule as an immutable value: the constructor sets all six fields and only
 * getters follow, so a changed rule needs a new object.
 */
package com.gallatia.base;

/**
 * One port forwarding rule of the router; id names it for router_dmz_port_forward_del.
 */
public class DkysInfo {
	private String name;
	private String proto;
	private int src_port;
	private String dest_ip;
	private int dest_port;
	private int id;

	/**
	 * Parameters come in the same order as the fields, with the two ports as ints and the protocol
	 * and address as text.
	 */
	public DkysInfo(String name, String proto, int src_port, String dest_ip,
			int dest_port, int id) {
		this.name = name;
		this.proto = proto;
		this.src_port = src_port;
		this.dest_ip = dest_ip;
		this.dest_port = dest_port;
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public String getProto() {
		return proto;
	}

	public int getSrc_port() {
		return src_port;
	}

	public String getDest_ip() {
		return dest_ip;
	}

	public int getDest_port() {
		return dest_port;
	}

	public int getId() {
		return id;
	}
}
