// Stand-in for the host platform's request context: one signed-in user, set by the host driver.
package kd.bos.context;

public class RequestContext {
	private static final RequestContext CURRENT = new RequestContext();
	private long currUserId;
	private long orgId;

	public static RequestContext get() {
		return CURRENT;
	}

	public long getCurrUserId() {
		return currUserId;
	}

	public void setCurrUserId(long currUserId) {
		this.currUserId = currUserId;
	}

	/** The org the user works in: a new bill's org defaults to it (0: none). */
	public long getOrgId() {
		return orgId;
	}

	public void setOrgId(long orgId) {
		this.orgId = orgId;
	}
}
