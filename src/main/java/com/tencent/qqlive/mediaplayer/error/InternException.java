/*
 * An unchecked exception that carries an integer error code and a detail string, both changeable
 * through setters.
 */
package com.tencent.qqlive.mediaplayer.error;

public class InternException
  extends RuntimeException
{
  private int errCode = 0;
  private String errDetail = null;
  
  /**
   * Leaves the code at 0 and the detail null. Neither constructor passes a message to
   * RuntimeException, so getMessage returns null.
   */
  public InternException() {}
  
  public InternException(int errCode, String errDetail)
  {
    this.errCode = errCode;
    this.errDetail = errDetail;
  }
  
  public int getErrCode()
  {
    return this.errCode;
  }
  
  public String getErrDetail()
  {
    return this.errDetail;
  }
  
  public void setErrCode(int errCode)
  {
    this.errCode = errCode;
  }
  
  public void setErrDetail(String errDetail)
  {
    this.errDetail = errDetail;
  }
}
