package corelogic.spi.process.compiler;

import fenlevex.data.ResourceException;

/**
 *
 * 컴파일 에러
 *
 */
public class CompileException extends ResourceException {
    /**
     * Serial version UID
     */
    private static final long serialVersionUID = 2216651703270770593L;
    /**
     * 생성자
     * @param msg 에러 메시지
     */
    public CompileException(String msg){
        super(msg);
    }
}
