/*
 * Callbacks from HsmsManager, made on its pump thread in queue order, except the onHsmsDiscontd
 * that disconnect makes on its caller's thread.
 */
package kr.tordetor.hsms;

import kr.tordetor.hsms.format.SFMessage;

public interface HsmsListener {

  void onHsmsContd(final HsmsConfig config);

  void onHsmsDiscontd(final HsmsConfig config);

  void onHsmsTimeout3(final SFMessage msg);

  void onHsmsSent(final SFMessage msg);

  void onHsmsRecd(final SFMessage msg);

  void onHsmsRecdUnk(final SFMessage msg);

  void onHsmsLog(final HsmsConfig config, final String log);
}
