package app.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.bytedance.ttgame.module.im.api.IMConstants.MsgContentKey;
import com.bytedance.ttgame.module.im.api.IMConstants.MsgType;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMMessage;
import com.bytedance.ttgame.module.im.api.bridge.model.GMIMSendMessage;
import com.bytedance.ttgame.module.im.api.model.IMMessage;
import com.bytedance.ttgame.module.im.bridge.IMBridgeService;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;

import app.optional.im.IMModelConverter;

/** The message builders of the bridge, and reading a converted message back. */
@RunWith(RobolectricTestRunner.class)
public class BuildJobsTest {
    private final IMBridgeService bridge = new IMBridgeService();

    private GMIMMessage received(GMIMSendMessage sent) {
        IMMessage message = new IMMessage();
        message.msgType = sent.messageType;
        message.content = sent.content;
        return IMModelConverter.toGMMessage(message);
    }

    @Test
    public void textAndVoiceMessages() {
        GMIMSendMessage text = bridge.constructTextMessage("hi");
        assertEquals(MsgType.TEXT, text.messageType);
        assertEquals("hi", bridge.getTextContent(received(text)));
        GMIMSendMessage voice = bridge.constructVoiceMessage("voice-7");
        assertEquals(MsgType.VOICE, voice.messageType);
        assertEquals("voice-7", bridge.getVoiceId(received(voice)));
        assertSame(text, bridge.skipRealSendAndMarkAsSent(text));
        assertTrue(text.bSkipRealSend);
    }

    @Test
    public void imageMessage() throws Exception {
        File file = File.createTempFile("img", ".png");
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        GMIMSendMessage image = bridge.constructImageMessageSync(file.getPath(), 640, 480, "image/png",
                null, 64, 48, 320, 240);
        assertEquals(MsgType.IMAGE, image.messageType);
        assertEquals(file.getPath(), image.oImageInfo.originImageURL);
        assertEquals(48, image.oImageInfo.thumbImageHeight);
        assertEquals(480, new JSONObject(image.content).getInt(MsgContentKey.IMG_HEIGHT));
        assertNull(bridge.constructImageMessageSync(file.getPath() + ".missing", 1, 1, null, null, 0, 0, 0, 0));
    }
}
