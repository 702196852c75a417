/*
 * Keeps hive node clients by integer id, tracks the master node and the connected ones, and
 * spreads outgoing messages over the connected nodes in turn. Each HiveNodeInfo listens to its own
 * HiveClient and adds itself to or removes itself from liveNodes on connect and disconnect.
 * createMessage and the disconnect handler share currNodePointer under the liveNodes lock. Log and
 * error events from the nodes pass to the cluster's listener.
 */
package com.lanmeza.beehive.client;

import com.lanmeza.javafrp.FastFrp;
import com.lanmeza.javafrp.FastFrpListener;
import com.lanmeza.javafrp.LogType;
import com.lanmeza.snet.DataWorkerPool;
import com.lanmeza.utils.data.AbstractStructuredBuffer;
import com.lanmeza.utils.datastructure.OptimisticLinkedList;

import java.util.HashMap;

public class HiveCluster extends FastFrp<HiveCluster, HiveCluster.Events> {
	
	/**
	 * No constants, so the cluster raises only log and error events.
	 */
	public static enum Events {
		;
	}
	
	private final HashMap<Integer, HiveNodeInfo> beehiveNodes = new HashMap<>();	
	private final OptimisticLinkedList<HiveNodeInfo> liveNodes = new OptimisticLinkedList<>();
	
	private final DataWorkerPool workerPool;
	private final String clientId;
	
	private HiveNodeInfo masterNode;
	
	/**
	 * Next node for createMessage to use; null means start again at the head of liveNodes.
	 */
	private OptimisticLinkedList<HiveNodeInfo>.Node currNodePointer;

	public HiveCluster(String clientId, DataWorkerPool workerPool, FastFrpListener<HiveCluster, Events> listener) {
		super(listener);		
		this.workerPool = workerPool;
		this.clientId = clientId;
	}
	
	/**
	 * A duplicate id returns false and leaves the existing node alone; a new node's client is
	 * activated at once.
	 */
	public boolean addHiveNode(int id, HiveClientConfiguration configuration) {
		if(!beehiveNodes.containsKey(id)) {
			HiveNodeInfo info = new HiveNodeInfo(id, configuration);
			beehiveNodes.put(id, info);
			return true;
		}
		return false;
	}
	
	/**
	 * Setting master first clears the current one: with node 1 master, updateHiveNodeInfo(2, true)
	 * leaves node 1 off and masterNode on node 2. Unknown ids return false.
	 */
	public boolean updateHiveNodeInfo(int id, boolean master) {
		HiveNodeInfo info = beehiveNodes.get(id);
		if(info != null) {
			if(master && masterNode != null) masterNode.setMaster(false);
			info.setMaster(master);
			return true;
		}
		return false;
	}
	
	public boolean containsHiveNode(int id) {
		return beehiveNodes.containsKey(id);
	}
	
	/**
	 * Takes the current node and advances the shared pointer under the lock, then builds the
	 * message on that node's client outside it.
	 */
	public Message createMessage(String toClientId, String toClientPortalId, AbstractStructuredBuffer buffer) {
		HiveNodeInfo hiveNodeInfo;
		synchronized (liveNodes) {
			if(currNodePointer == null)
				currNodePointer = liveNodes.getHeadPointer();
			OptimisticLinkedList<HiveNodeInfo>.Node currNodePointer = this.currNodePointer;
			this.currNodePointer = this.currNodePointer.nextOrReset();
			hiveNodeInfo = currNodePointer.getValue();
		}
		
		return hiveNodeInfo.hiveClient.createMessage(toClientId, toClientPortalId, buffer);
	}
	
	public String getMasterNodeIp() {
		return masterNode.hiveClient.conf.getServerAddress();
	}
	
	public void clearMaster() {
		if(masterNode != null) masterNode.setMaster(false);
	}
	
	public void deactivate() {
		for(HiveNodeInfo info : beehiveNodes.values())
			info.hiveClient.deactivate();
	}
	
	public void activate() {
		for(HiveNodeInfo info : beehiveNodes.values())
			info.hiveClient.activate();
	}
	
	private class HiveNodeInfo implements FastFrpListener<HiveClient, HiveClient.Events> {
		
		public final int id;
		private boolean master;
		private boolean active;
		
		private final HiveClient hiveClient;
		
		/**
		 * Uses the cluster's worker pool when the configuration has none; cluster id app and node
		 * 3 name the client app_3.
		 */
		private HiveNodeInfo(int id, HiveClientConfiguration configuration) {
			this.id = id;
			setMaster(false);
			if(configuration.getWorkerPool() == null)
				configuration.setWorkerPool(workerPool);
			hiveClient = new HiveClient(clientId + "_" + this.id, configuration, this);
			hiveClient.activate();
		}
		
		/**
		 * Only a real change touches masterNode, and clearing the flag nulls it only when it
		 * points at this node.
		 */
		private void setMaster(boolean master) {
			if(this.master != master) {
				this.master = master;
				if(master)
					masterNode = this;
				else if(this.equals(masterNode))
					masterNode = null;
			}			
		}
		
		public boolean isMaster() {
			return master;
		}
		
		public boolean isActive() {
			return active;
		}
		
		/**
		 * Equality is by id alone, and setMaster and the disconnect handler compare nodes this
		 * way.
		 */
		@Override
		public boolean equals(Object other) {
			return (other instanceof HiveNodeInfo) && id == ((HiveNodeInfo) other).id;
		}

		@Override
		public void on(HiveClient fastFrp, HiveClient.Events type, Object data) {
			switch(type) {
			case CONNECTED:
				fireLogEvent(LogType.INFO, "Hive node client connected, ID " + hiveClient.id);
				liveNodes.addIfAbsent(this);
				break;
			case DISCONNECTED:
				fireLogEvent(LogType.INFO, "Hive node client disconnected, ID " + hiveClient.id);
				synchronized (liveNodes) {
					// The round-robin pointer must not rest on the node taken out.
					if(currNodePointer != null && equals(currNodePointer.getValue()))
						currNodePointer = null;
					liveNodes.remove(this);
				}
				break;
			default:
				break;
			}
		}

		@Override
		public void error(HiveClient fastFrp, String message, Throwable throwable) {
			fireErrorEvent(message, throwable);
		}

		@Override
		public void log(HiveClient fastFrp, LogType type, String message) {
			fireLogEvent(type, message);
		}
		
	}
	
}
