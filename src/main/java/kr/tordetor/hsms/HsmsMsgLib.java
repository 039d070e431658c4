/*
 * Holds message definitions read from an XML library file, filed three ways: by name for getMsg,
 * by stream/function for matching received messages, and by stream/function for auto-replies.
 * readDefinedMsg turns each child of the root into an SFMessage and addDefinedMsg files it in the
 * maps that apply; clearMsgs empties all three before a reload. Lookups hand out clones, so the
 * stored definitions are not changed by callers.
 */
package kr.tordetor.hsms;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import kr.tordetor.hsms.format.SFMessage;
import kr.tordetor.logging.Logger;
import kr.tordetor.utils.Assert;
import kr.tordetor.utils.FileUtils;
import kr.tordetor.utils.JdomUtils;

import org.jdom.Document;
import org.jdom.Element;

public class HsmsMsgLib {
  private static Logger logger = Logger.getLogger();

  /**
   * Name to definition; a later definition with the same name replaces the earlier one.
   */
  private Map<String, SFMessage> msgs = new ConcurrentHashMap<String, SFMessage>();
  /**
   * Autoreply definitions keyed by their own stream/function and looked up with a received
   * message's reply stream/function; the first definition for a key is kept.
   */
  private Map<String, SFMessage> autoReps = new ConcurrentHashMap<String, SFMessage>();

  /**
   * Every definition for each stream/function, in file order, which is the order findWellKnownMsg
   * tries them.
   */
  private Map<String, CopyOnWriteArrayList<SFMessage>> sxfies = new ConcurrentHashMap<String, CopyOnWriteArrayList<SFMessage>>();

  protected void clearMsgs() {
    msgs.clear();
    autoReps.clear();
    sxfies.clear();
  }

  protected Map<String, SFMessage> getMsgs() {
    return msgs;
  }

  /**
   * The caller must check hasAutoReply first, since there is no lookup guard here. The clone takes
   * the request's device ID, ID and system byte, so the reply pairs with the request.
   */
  protected SFMessage getAutoReplyCloneMsg(final SFMessage recd) {
    final String sxfyRsp = recd.getSxfyRsp();
    SFMessage msg = getAutoReplies().get(sxfyRsp);

    SFMessage clone = (SFMessage) msg.clone();
    clone.setDeviceId(recd.getDeviceId());
    clone.setId(recd.getId());
    clone.setSystembyte(recd.getSystembyte());
    return clone;
  }

  boolean hasAutoReply(SFMessage msg) {
    if (msg.isSecondary())
      return false;
    return getAutoReplies().containsKey(msg.getSxfyRsp());
  }

  protected Map<String, SFMessage> getAutoReplies() {
    return autoReps;
  }

  /**
   * Tries each definition for the message's stream/function in file order and stops at the first
   * match, which copies its names into the message and sets code 0. The list gets only the
   * definitions tried before the match. With no match, code 7 is set unless a nonzero code is
   * already there.
   */
  protected boolean findWellKnownMsg(final SFMessage recd, List<SFMessage> compList) {
    if (!sxfies.containsKey(recd.getSxFx())) {
      // unknown stream/function
      recd.setUnkCode(5);
      logger.w("Unknown stream/function %s", recd.logFormat());
      return false;
    }
    List<SFMessage> definitions = sxfies.get(recd.getSxFx());
    for (SFMessage iter : definitions) {
      // Matching works on a clone, so the stored definition is not changed.
      SFMessage clone = (SFMessage) iter.clone();

      if (clone.isWellKnown(recd)) {
        clone.copyNames(recd);

        recd.setUnkCode(0);
        return true;
      }
      if (compList != null) {
        compList.add(clone);
      }
    }

    if (recd.getUnkCode() == 0)
      recd.setUnkCode(7);
    return false;
  }

  protected void addDefinedMsg(final SFMessage msg) {
    msgs.put(msg.getName(), msg);

    if (msg.isAutoreply()) {
      String sxFy = msg.getSxFx();
      if (!getAutoReplies().containsKey(sxFy)) {
        getAutoReplies().put(msg.getSxFx(), msg);
      }
    }

    if (!sxfies.containsKey(msg.getSxFx())) {
      sxfies.put(msg.getSxFx(), new CopyOnWriteArrayList<SFMessage>());
    }
    sxfies.get(msg.getSxFx()).add(msg);
  }

  public void readDefinedMsg(final String path) {
    Assert.notNull(path, "*.sfm path is null");
    Assert.isTrue(FileUtils.isExist(path), "%s not exist", path);

    try {
      final Document doc = JdomUtils.loadFile(path);

      final Element root = doc.getRootElement();

      // Each child of the root element is one message definition.
      for (int i = 0; i < root.getChildren().size(); i++) {
        final Element el = (Element) root.getChildren().get(i);

        final SFMessage msg = new SFMessage();
        msg.fromLibrary(el);

        addDefinedMsg(msg);
      }
    } catch (final Exception e) {
      // Definitions added before the failing element stay loaded.
      Assert.fail(e);
    }
  }

  /**
   * Fails if nothing is loaded or the name is unknown, and otherwise returns a clone that the
   * caller may fill in without changing the library.
   */
  public SFMessage getMsg(final String msgName) {
    Assert.isFalse(getMsgs().isEmpty(), "SFM not loaded");

    Assert.isTrue(getMsgs().containsKey(msgName), "%s not exist", msgName);

    return (SFMessage) getMsgs().get(msgName).clone();
  }
}
