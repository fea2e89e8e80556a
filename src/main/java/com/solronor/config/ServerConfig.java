/*
 * Spring binds the config.servers property list into this component, and each entry becomes a
 * Server holding an id, an internal ip and an outer ip.
 */
package com.solronor.config;

import java.util.ArrayList;
import java.util.List;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

/**
 * 集群中的服务器列表(config.servers), id与config.localId对应本机.
 */
@Component
@ConfigurationProperties(prefix = "config")
public class ServerConfig {

	/**
	 * Starts as an empty list, so getServers returns a usable list even when no servers are
	 * configured, unless setServers is given null.
	 */
	private List<Server> servers = new ArrayList<Server>();

	public List<Server> getServers() {
		return servers;
	}

	public void setServers(List<Server> servers) {
		this.servers = servers;
	}

	/**
	 * Static nested class, so the binder can create entries without an outer instance; an id
	 * missing from the properties stays 0.
	 */
	public static class Server {
		private int id;
		private String ip;
		private String outerIp;

		public int getId() {
			return id;
		}

		public void setId(int id) {
			this.id = id;
		}

		public String getIp() {
			return ip;
		}

		public void setIp(String ip) {
			this.ip = ip;
		}

		public String getOuterIp() {
			return outerIp;
		}

		public void setOuterIp(String outerIp) {
			this.outerIp = outerIp;
		}
	}
}
