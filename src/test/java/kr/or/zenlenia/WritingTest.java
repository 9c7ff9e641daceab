package kr.or.zenlenia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.provider.MediaStore;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.ServiceStandIn;

@RunWith(RobolectricTestRunner.class)
public class WritingTest {

	private ServiceStandIn service;

	@Before
	public void setUp() throws Exception {
		Device.start();
		service = ServiceStandIn.start();
	}

	private static String alert() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? "" : String.valueOf(shadowOf(dialog).getMessage());
	}

	private static void type(Activity screen, String title, String memo) {
		((EditText) screen.findViewById(R.id.edTitle)).setText(title);
		((EditText) screen.findViewById(R.id.edMemo)).setText(memo);
	}

	/** Taps a picture slot and picks an item of the picture dialog. */
	private static void pictureMenu(Activity screen, int slot, int item) {
		screen.findViewById(slot).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
	}

	private static void albumPhoto(Activity screen, int slot) throws Exception {
		pictureMenu(screen, slot, 0);
		ShadowActivity.IntentForResult pick = shadowOf(screen).getNextStartedActivityForResult();
		assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
		shadowOf(screen).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Device.pickPhoto()));
	}

	private static void save(Activity screen, String done) throws Exception {
		screen.findViewById(R.id.saveButton).performClick();
		Device.waitUntil(() -> alert().equals(done));
	}

	private ServiceStandIn.Post lastPost() {
		return service.posts.get(service.posts.size() - 1);
	}

	@Test
	public void expertQuestionIsSentWithPhotoAndSecret() throws Exception {
		Device.login("kim");
		Expert board = Robolectric.buildActivity(Expert.class).setup().get();
		Device.link(board, "http://service.example/apps/expert/write_json.php?expert_idx=2");
		Intent open = shadowOf(board).getNextStartedActivity();
		ExpertWrite write = Robolectric.buildActivity(ExpertWrite.class, open).setup().get();
		ImageView face = (ImageView) write.findViewById(R.id.expertFace);
		Device.waitUntil(() -> face.getDrawable() instanceof BitmapDrawable);
		assertEquals("소아청소년과", ((TextView) write.findViewById(R.id.expertTitle1)).getText().toString());
		assertEquals("한빛아동병원 원장", ((TextView) write.findViewById(R.id.expertTitle2)).getText().toString());
		String consults = ((TextView) write.findViewById(R.id.expertTitle3)).getText().toString();
		assertTrue(consults, consults.startsWith("부산시 해운대구 | 상담 "));

		int posts = service.posts.size();
		write.findViewById(R.id.saveButton).performClick();
		assertEquals("제목을 입력하세요", alert());
		type(write, "아이 열이 나요", "");
		write.findViewById(R.id.saveButton).performClick();
		assertEquals("내용을 입력하세요", alert());
		assertEquals(posts, service.posts.size());

		albumPhoto(write, R.id.expertImage1);
		pictureMenu(write, R.id.expertImage2, 1);
		shadowOf(write).receiveResult(shadowOf(write).getNextStartedActivityForResult().intent, Activity.RESULT_CANCELED, new Intent());
		((ToggleButton) write.findViewById(R.id.expertSecure)).setChecked(true);
		type(write, "아이 열이 나요", "39도가 넘습니다 & 기침도 해요");
		save(write, "등록되었습니다.");
		ServiceStandIn.Post question = lastPost();
		assertEquals("nboard_expert", question.tname);
		assertEquals("2", question.expertIdx);
		assertEquals("1", question.bimil);
		assertEquals("39도가 넘습니다 & 기침도 해요", question.content);
		assertEquals(1, question.files.size());
		int before = Integer.parseInt(consults.replaceAll("\\D", ""));
		String again = Utils.httpGetData("http://service.example/apps/expert/write_json.php?expert_idx=2");
		assertTrue(again, again.contains("\"cousult_count\":\"" + (before + 1) + "\""));

		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Device.waitUntil(write::isFinishing);
	}

	@Test
	public void talkReplyIsFiledUnderItsPost() throws Exception {
		Device.login("lee");
		MainWeb talk = Robolectric.buildActivity(MainWeb.class, new Intent().putExtra("url", "http://app.example/apps/meditalk/index.php")).setup().get();
		Device.link(talk, "http://portal.example/apps/meditalk/write_json.php?mode=reply&tname=nboard_medical_talk&idx=1&page=1");
		MediTalk reply = Robolectric.buildActivity(MediTalk.class, shadowOf(talk).getNextStartedActivity()).setup().get();
		Device.waitUntil(() -> !reply.progressDialog.isShowing());
		type(reply, "저도 그래요", "물을 많이 드세요");
		save(reply, "등록되었습니다.");
		ServiceStandIn.Post post = lastPost();
		assertEquals("nboard_medical_talk", post.tname);
		assertEquals(1, post.fno);
		assertEquals("이영희", post.name);
		assertEquals("저도 그래요", post.subject);
	}

	private MediTalkModify modify(int idx) throws Exception {
		Intent open = new Intent().putExtra("url", "http://portal.example/apps/meditalk/modify_json.php?tname=nboard_medical_talk&idx=" + idx + "&page=1");
		MediTalkModify screen = Robolectric.buildActivity(MediTalkModify.class, open).setup().get();
		Device.waitUntil(() -> ((EditText) screen.findViewById(R.id.edTitle)).getText().length() > 0);
		return screen;
	}

	@Test
	public void ownTalkPostIsChangedWithItsPicture() throws Exception {
		Device.login("kim");
		int mine = service.newPost("nboard_medical_talk", "kim", "김민수", "처음 제목", "처음 내용").idx;
		MediTalkModify screen = modify(mine);
		assertEquals("처음 내용", ((EditText) screen.findViewById(R.id.edMemo)).getText().toString());
		albumPhoto(screen, R.id.expertImage1);
		type(screen, "바뀐 제목", "바뀐 내용");
		save(screen, "변경되었습니다.");
		assertEquals("바뀐 제목", service.posts.get(mine - 1).subject);
		assertEquals(1, service.posts.get(mine - 1).files.size());

		byte[] kept = service.files.get(service.posts.get(mine - 1).files.get(0));
		screen = modify(mine);
		ImageView shown = (ImageView) screen.findViewById(R.id.expertImage1);
		Device.waitUntil(() -> shown.getDrawable() instanceof BitmapDrawable);
		boolean saved = false;
		for (File f : Environment.getExternalStorageDirectory().listFiles())
			saved |= Arrays.equals(kept, Files.readAllBytes(f.toPath()));
		assertTrue("the picture is saved on the device", saved);
	}

	@Test
	public void anotherMembersPostIsRefused() throws Exception {
		Device.login("kim");
		MediTalkModify screen = modify(2);
		type(screen, "남의 글", "고침");
		save(screen, "본인의 글만 수정할 수 있습니다.");
		assertEquals("감기 후 기침", service.posts.get(1).subject);
	}

	@Test
	public void pictureDialogCameraDeleteAndCancel() throws Exception {
		Device.login("lee");
		MediTalk reply = Robolectric.buildActivity(MediTalk.class,
				new Intent().putExtra("url", "http://portal.example/apps/meditalk/write_json.php?mode=reply&tname=nboard_medical_talk&idx=2&page=1")).setup().get();
		Device.waitUntil(() -> !reply.progressDialog.isShowing());

		pictureMenu(reply, R.id.expertImage2, 1);
		ShadowActivity.IntentForResult camera = shadowOf(reply).getNextStartedActivityForResult();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
		Device.pickPhoto();
		shadowOf(reply).receiveResult(camera.intent, Activity.RESULT_OK, new Intent());
		ImageView slot = (ImageView) reply.findViewById(R.id.expertImage2);
		assertTrue(slot.getDrawable() instanceof BitmapDrawable);

		pictureMenu(reply, R.id.expertImage2, 2);
		assertEquals(R.drawable.expert_write_image, shadowOf(slot.getDrawable()).getCreatedFromResId());
		pictureMenu(reply, R.id.expertImage3, 3);
		assertEquals(null, shadowOf(reply).getNextStartedActivityForResult());

		type(reply, "사진 없이", "내용");
		save(reply, "등록되었습니다.");
		assertEquals(0, lastPost().files.size());
	}
}
