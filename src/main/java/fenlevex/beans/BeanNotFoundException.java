package fenlevex.beans;

/**
 * Exception thrown when a bean could not be found.
 */
public class BeanNotFoundException extends BeansException {

	private static final long serialVersionUID = -8549489794934222242L;

	public BeanNotFoundException(String msg) {
		super(msg);
	}

	public BeanNotFoundException (String msg, Throwable ex){
		super(msg, ex);
	}

	public BeanNotFoundException(Throwable ex) {
		super(ex);
	}
}
