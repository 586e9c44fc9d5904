package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.BeforeClass;
import org.junit.Test;

import ru.belrivex.mobile.Belrivex;
import ru.belrivex.mobile.MainCanvas;

/** The page stream (packet 66) read by Page.load and the widgets, and forms saved from it. */
public class PageStreamTest {
	@BeforeClass
	public static void emulator() throws Exception {
		Emulator.start();
		MainCanvas.width = 176;
		MainCanvas.height = 220;
		MainCanvas.loadFonts();
		Belrivex.imageCache = ImageCache.get();
		Belrivex.interfaceSkin = new InterfaceSkin("Interface");
	}

	/** Builds a stream: b/s/i/u write a byte, short, int, UTF. */
	static final class S {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final DataOutputStream out = new DataOutputStream(bytes);

		S b(int v) throws IOException {
			out.writeByte(v);
			return this;
		}

		S s(int v) throws IOException {
			out.writeShort(v);
			return this;
		}

		S i(int v) throws IOException {
			out.writeInt(v);
			return this;
		}

		S u(String v) throws IOException {
			out.writeUTF(v);
			return this;
		}

		Page page() {
			Page page = new Page((String) null);
			page.load(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
			return page;
		}
	}

	@Test
	public void unknownTagsAreSkippedByTheirHighNibble() throws Exception {
		S s = new S().b(0x1F).b(9).b(0x2F).s(9).b(0x3E).i(9).b(0x4F).u("x").b(0x5F).i(2).b(1).b(2).b(0x6F).i(2).u("a").u("b")
				.b(0x7F).i(0).b(0x41).u("Title").b(0x86).s(1)
				.b(2).b(0x4E).u("skipped").b(0x1D).b(1).b(0x42).u("Hello").b(0x3F).i(7).b(0).b(0);
		Page page = s.page();
		assertEquals("Title", page.name);
		assertEquals("Hello", page.findById(7).getCaption());
	}

	static DataInputStream in(S s) {
		return new DataInputStream(new ByteArrayInputStream(s.bytes.toByteArray()));
	}

	/** One element of each type, each with id = its type, then a text (id 99) that is read only if all kept in step. */
	@Test
	public void everyElementTypeIsRead() throws Exception {
		S s = new S().b(0x86).s(21);
		s.b(1).b(0x3F).i(1).b(0x43).u("List").b(0x44).u("entry").b(0x55).i(3).b(1).b(0).b(53).b(0);
		s.b(2).b(0x42).u("Text").b(0x3F).i(2).b(0);
		s.b(3).b(0x42).u("Link").b(0x56).i(3).b(1).b(0).b(53).b(0x3F).i(3).b(0);
		s.b(4).b(0x42).u("Field").b(0x3F).i(4).b(0x24).s(20).b(0);
		s.b(5).b(0x11).b(0).b(0x3F).i(5).b(0x43).u("Pick").b(0x33).i(1).b(0x4D).u("hint").b(0x61).i(2).u("a").u("b").b(0);
		s.b(6).b(0x42).u("Check").b(0x3F).i(6).b(0);
		s.b(7).b(0x44).u("k.png").b(0x38).i(20).b(0x39).i(10).b(0x3F).i(7).b(0);
		s.b(8).b(0x42).u("Go").b(0x56).i(3).b(1).b(0).b(53).b(0x11).b(0).b(0x1C).b(0).b(0x3F).i(8).b(0x4D).u("hint").b(0);
		s.b(10).b(0x33).i(50).b(0x34).i(200).b(0x3F).i(10).b(0);
		s.b(11).b(0x32).i(9).b(0x33).i(3).b(0x3F).i(11).b(0);
		s.b(12).b(0x42).u("Radio").b(0x14).b(5).b(0x3F).i(12).b(0);
		s.b(13).b(0x3F).i(13).b(0x42).u("skipped").b(0);
		s.b(14).b(0x3F).i(14).b(0x81).s(1).b(2).b(0x42).u("In block").b(0x3F).i(141).b(0).b(0);
		s.b(15).b(0x31).i(1).b(0x32).i(1).b(0x3F).i(15).b(0x85).s(1).b(2).b(0x42).u("In grid").b(0x3F).i(151).b(0).b(0);
		s.b(16).b(0x42).u("Marquee").b(0x3F).i(16).b(0);
		s.b(17).b(0x42).u("Lines").b(0x3F).i(17).b(0);
		s.b(18).b(0x32).i(5).b(0x3F).i(18).b(0);
		s.b(19).b(0x3F).i(19).b(0x42).u("skipped").b(0);
		s.b(20).b(0x43).u("Tile").b(0x3F).i(20).b(0);
		s.b(21).b(0x3F).i(21).b(0x81).s(1).b(2).b(0x42).u("In overlay").b(0x3F).i(211).b(0).b(0);
		s.b(2).b(0x42).u("end").b(0x3F).i(99).b(0).b(0);
		Page page = s.page();
		Class[] types = { null, ListItem.class, TextItem.class, LabelItem.class, TextFieldItem.class, SelectItem.class,
				RadioButton.class, ImageWidget.class, CommandItem.class, null, ColorBlock.class, NumberPicker.class,
				RadioButton.class, PromptScreen.class, ComponentBlock.class, GridContainer.class, ScrollingTextItem.class,
				ContentBlock.class, SpacerElement.class, MediaElement.class, LabelWidget.class };
		for (int t = 1; t <= 20; t++)
			if (types[t] != null)
				assertSame("type " + t, types[t], page.findById(t).getClass());
		assertEquals("In block", page.findById(141).getCaption());
		assertEquals("In grid", page.findById(151).getCaption());
		assertEquals("In overlay", MainCanvas.overlay.findById(211).getCaption());
		assertEquals("end", page.findById(99).getCaption());
		assertEquals(20, page.elements.size());
		// SelectItem: the index picks the option when no caption is sent
		SelectItem select = (SelectItem) page.findById(5);
		assertEquals("b", select.getCaption());
		assertEquals(1, select.getSelectedIndex());
		// CommandItem: its action is sent when it is activated
		assertTrue(page.findById(8).isActionable());
		assertEquals("Go", page.findById(8).getCaption());
	}

	/** Local 98 saves the focused element's container: text UTF, radio group its checked index, select its caption. */
	@Test
	public void formsSaveTheirFieldsInOrder() throws Exception {
		S s = new S().b(0x86).s(2).b(6).b(0x42).u("Check").b(0x13).b(1).b(0);
		s.b(14).b(0x81).s(6);
		s.b(2).b(0x42).u("Name:").b(0);
		s.b(4).b(0x42).u("Neo").b(0);
		s.b(6).b(0x42).u("a").b(0x14).b(1).b(0);
		s.b(6).b(0x42).u("b").b(0x14).b(1).b(0x13).b(1).b(0);
		s.b(5).b(0x42).u("y").b(0x61).i(2).u("x").u("y").b(0);
		s.b(8).b(0x42).u("Send").b(0x56).i(3).b(1).b(0).b(98).b(0).b(0).b(0);
		Page page = s.page();
		page.selectedIndex = 1;
		((Container) page.elements.elementAt(1)).selectFirstVisible();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		page.getSelectedElement().parent.save(new DataOutputStream(bytes));
		S expected = new S().u("Neo").b(1).u("y");
		assertArrayEquals(expected.bytes.toByteArray(), bytes.toByteArray());
		bytes.reset();
		page.save(new DataOutputStream(bytes));
		assertArrayEquals(new S().b(1).u("Neo").b(1).u("y").bytes.toByteArray(), bytes.toByteArray());
	}

	/** Slip M19: width and height percentages are of the parent width and the font height. */
	@Test
	public void colorBlockSizesArePercentages() throws Exception {
		Widget rule = new S().b(0x86).s(1).b(10).b(0x33).i(50).b(0x34).i(200).b(0x3F).i(1).b(0).b(0).page().findById(1);
		assertEquals(new Page("").getContentWidth() / 2, rule.getWidth());
		assertEquals(rule.font.getHeight() * 2, rule.getHeight());
	}

	/** Slip 34: a block of colour -1 (an image) that has no image paints nothing. */
	@Test
	public void colorBlockWithoutItsImagePaintsNothing() throws Exception {
		Widget block = new S().b(0x86).s(1).b(10).b(0x35).i(-1).b(0x3F).i(1).b(0).b(0).page().findById(1);
		block.paint(javax.microedition.lcdui.Image.createImage(10, 10).getGraphics());
	}

	/** Slip 13: the picker's value goes to an offset over 127 named by the last four data bytes. */
	@Test
	public void numberPickerWritesItsValueAtAHighOffset() throws Exception {
		S s = new S().b(0x86).s(1).b(11).b(0x32).i(9).b(0x33).i(3).b(0x3F).i(1).b(0x54).i(208).b(1).s(0);
		s.out.write(new byte[201]);
		NumberPicker picker = (NumberPicker) s.i(200).b(0).b(0).page().findById(1);
		picker.activate();
		assertEquals(3, picker.data[203]);
	}

	/** Slip 6: a new caption that changes the block's height moves what follows it. */
	@Test
	public void contentBlockCaptionMovesTheNextElement() throws Exception {
		Smiles.load();
		Page page = new S().b(0x86).s(2).b(0x11).b(0x42).u(":)").b(0x3F).i(1).b(0).b(2).b(0x42).u("next").b(0x3F).i(2).b(0).b(0).page();
		page.layout();
		Widget block = page.findById(1), next = page.findById(2);
		String[] captions = { "plain", ":)" };
		for (int i = 0; i < captions.length; i++) {
			block.setCaption(captions[i]);
			assertEquals(captions[i], block.y + block.getHeight() + 3, next.y);
		}
	}

	/** Slips 7, 37, 40, 23: grid cells share the row equally, a tap beside a short row keeps to its cells, and a
	 * replacement inside a nested container is reported. */
	@Test
	public void gridCellsShareTheRow() throws Exception {
		S s = new S().b(0x86).s(1).b(15).b(0x31).i(2).b(0x32).i(2).b(0x17).b(0).b(0x3F).i(15).b(0x85).s(3);
		for (int id = 1; id <= 3; id++)
			s.b(3).b(0x42).u("a link too long for one column").b(0x56).i(3).b(1).b(0).b(0).b(0x3F).i(id).b(0);
		Page page = s.b(0).b(0).page();
		if (MainCanvas.scrollDownImage == null)
			MainCanvas.scrollDownImage = javax.microedition.lcdui.Image.createImage(4, 4);
		page.layout();
		int column = (page.getContentWidth() - 2) / 2;
		for (int id = 1; id <= 3; id++) {
			int width = page.findById(id).getWidth();
			assertTrue("cell " + id + ": " + width, width > column / 2 && width <= column);
		}
		GridContainer grid = (GridContainer) page.findById(15);
		Widget last = page.findById(3);
		grid.handleEvent(new InputEvent(7, grid.x + column + 10, last.y + 2, 0));
		assertSame(last, grid.getSelectedElement());
		s = new S().b(15).b(0x31).i(2).b(0x32).i(1).b(0x85).s(2).b(14).b(0x81).s(1).b(2).b(0x42).u("old").b(0x3F).i(5).b(0).b(0);
		grid = (GridContainer) Page.readElement(in(s.b(2).b(0x42).u("other").b(0x3F).i(6).b(0).b(0)), null);
		TextItem fresh = new TextItem("new");
		fresh.index = 5;
		assertTrue(grid.replaceChild(fresh));
		assertSame(fresh, grid.findById(5));
	}

	/** Slip M20: texts the client builds itself are plain whatever the font size. */
	@Test
	public void clientTextsArePlainAtEveryFontSize() {
		MainCanvas.setFontSize((short) 3);
		try {
			assertEquals(javax.microedition.lcdui.Font.STYLE_PLAIN, new TextItem("text").font.getStyle());
			assertEquals(javax.microedition.lcdui.Font.STYLE_PLAIN, new LabelItem("link", new byte[] { 1, 0, 53 }).font.getStyle());
			assertEquals(javax.microedition.lcdui.Font.SIZE_MEDIUM, new TextItem("text").font.getSize());
		} finally {
			MainCanvas.setFontSize((short) 0);
		}
	}

	/** Slip M21: a grid read without an owner (packets 67, 171) is kept and the stream stays in step. */
	@Test
	public void gridIsReadWithoutOwner() throws Exception {
		S s = new S().b(15).b(0x31).i(1).b(0x32).i(1).b(0x3F).i(15).b(0x85).s(1).b(2).b(0x42).u("cell").b(0x3F).i(2).b(0).b(0);
		s.b(2).b(0x42).u("next").b(0);
		DataInputStream in = in(s);
		Widget grid = Page.readElement(in, null);
		assertEquals("cell", ((GridContainer) grid).findById(2).getCaption());
		assertEquals("next", Page.readElement(in, null).getCaption());
	}

	/** Slips M22/M23: an image waiting for its bytes sits in its row; the overlay list fits the view. */
	@Test
	public void loadingImageAndOverlayArePlacedInTheView() throws Exception {
		// the list is read while a long page is current
		Page shown = new Page("long");
		shown.contentHeight = 1000;
		java.util.Vector tab = new java.util.Vector();
		tab.addElement(shown);
		MainCanvas.animator.pageStacks.addElement(tab);
		S s = new S().b(0x86).s(2).b(14).b(0x3F).i(14).b(0x81).s(2).b(2).b(0x42).u("above").b(0x3F).i(1).b(0);
		s.b(7).b(0x44).u("wait.png").b(0x38).i(20).b(0x39).i(10).b(0x3F).i(2).b(0).b(0);
		s.b(21).b(0x81).s(0).b(0).b(0);
		Page page = s.page();
		MainCanvas.animator.pageStacks.removeElement(tab);
		Widget block = page.findById(14);
		block.setBounds(2, 40, 0, 170);
		assertTrue(page.findById(2).y > page.findById(1).y);
		PageStack view = MainCanvas.animator;
		assertTrue(MainCanvas.overlay.y >= view.getSoftKeyHeight());
		assertTrue(MainCanvas.overlay.y + MainCanvas.overlay.height <= view.getSoftKeyHeight() + view.computeViewHeight());
	}

	/** A wrapped caption's height ends at its last line; a drag leaves a narrow image in place; a marquee may have no caption. */
	@Test
	public void widgetsKeepTheirPlace() throws Exception {
		TextItem text = new TextItem("one two three four five six seven eight");
		text.setBounds(0, 10, 0, 60);
		assertTrue(text.lines.size() > 1);
		assertEquals(text.getHeight(), text.height);
		ImageWidget image = new ImageWidget((Container) null);
		image.image = javax.microedition.lcdui.Image.createImage(20, 20);
		image.setBounds(0, 0, 0, 170);
		image.onPress(100, 5);
		image.onRelease(70, 5);
		java.lang.reflect.Field offset = ImageWidget.class.getDeclaredField("offsetX");
		offset.setAccessible(true);
		assertEquals(0, offset.getInt(image));
		Page page = new Page("");
		Page.readElement(in(new S().b(16).b(0x3F).i(1).b(0)), page).setBounds(0, 0, 0, 0);
	}
}
