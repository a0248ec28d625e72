/*
 * Mutable holder that lets a single object reference be read and replaced.
 */
package org.quarolio.MsgConnectME;

public class ObjectHolder {
	private Object cargo = null;
	
	public ObjectHolder(Object cargo) {
		this.cargo = cargo;
	}
	
	public Object getCargo() {
		return cargo;
	}
	
	public void setCargo(Object cargo) {
		this.cargo = cargo;
	}
}
