package unnamed;

import java.util.Vector;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import ru.belrivex.mobile.MainCanvas;

/**
 * Съёмка камерой: форматы снимков, снимок в выбранном формате, список снимков и их данные для
 * отправки (5502, по запросу сервера пакетом 7)
 */
public final class FormatList {

	private static final String PAGE_NAME = "Снимки камеры";

	/**
	 * Снятые снимки (byte[]), индекс - номер снимка
	 */
	private static Vector pictures = new Vector(5);


	/**
	 * Форматы снимков устройства ("encoding=jpeg&width=160&height=120" ...): из свойства
	 * video.snapshot.encodings, а без него - графические типы устройства захвата
	 */
	public static String[] load() {
		String encs = System.getProperty("video.snapshot.encodings");
		if (encs != null) {
			return Borders.split(encs, " ");
		}
		Vector found = new Vector(3);
		String[] typs = Manager.getSupportedContentTypes("capture");
		for (int i = 0; i < typs.length; i++) {
			if (typs[i].startsWith("image/")) {
				found.addElement("encoding=" + typs[i].substring(6));
			}
		}
		String[] formats = new String[found.size()];
		found.copyInto(formats);
		return formats;
	}


	/**
	 * Названия форматов для настроек (Options 21 хранит выбранное название), в порядке formats
	 */
	public static String[] getFormatNames() {
		String[] names = new String[Keys.formats.length];
		for (int i = 0; i < names.length; i++) {
			String enc = Keys.formats[i];
			if (enc.startsWith("encoding=")) {
				enc = enc.substring(9);
			}
			names[i] = enc.replace('&', ' ');
		}
		return names;
	}


	/**
	 * Формат, выбранный в настройках, или null (формат устройства по умолчанию)
	 */
	private static String chosenEncoding() {
		String chosen = RecordStorage.readString("Options", 21);
		String[] names = getFormatNames();
		for (int i = 0; i < names.length; i++) {
			if (names[i].equals(chosen)) {
				return Keys.formats[i];
			}
		}
		return null;
	}


	/**
	 * Делает снимок камерой в выбранном формате, сохраняет его и показывает список снимков
	 */
	public FormatList() {
		Player player = null;
		try {
			String encoding = chosenEncoding();
			player = Manager.createPlayer("capture://video");
			player.realize();
			VideoControl control = (VideoControl) player.getControl("VideoControl");
			control.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, MainCanvas.instance);
			player.start();
			pictures.addElement(control.getSnapshot(encoding));
			// on its own page the list replaces itself
			Page page = createPage();
			Page current = MainCanvas.animator.getCurPage2();
			page.modified = (current != null) && PAGE_NAME.equals(current.name);
			MainCanvas.animator.addPage(page);
		} catch (Throwable e) {
			e.printStackTrace();
			MainCanvas.addMessage("Ошибка!", "Не удалось сделать снимок:\n" + e.getMessage());
		} finally {
			if (player != null) {
				player.close();
			}
		}
	}


	/**
	 * Страница снимков: строка снимка предлагает его серверу (6201 {0, 1, номер}), сервер забирает
	 * его пакетом 7; левая кнопка делает новый снимок
	 */
	public static Page createPage() {
		Page page = new Page(PAGE_NAME);
		if (pictures.size() == 0) {
			page.addElement(new TextItem("Снимков пока нет"));
		}
		for (int i = 0; i < pictures.size(); i++) {
			byte[] buf = (byte[]) pictures.elementAt(i);
			page.addElement(new LabelItem("Снимок " + (i + 1) + ", " + ((buf.length + 1023) / 1024) + " Кб",
					Packet.make((short) 6201, new byte[]{0, 1, Borders.byteAt(i, 3), Borders.byteAt(i, 2),
							Borders.byteAt(i, 1), Borders.byteAt(i, 0)})));
		}
		page.addElement(new ColorBlock(20, 3, -2));
		page.addElement(new LabelItem("Мои файлы", Packet.make((short) 6201, new byte[]{0, 1})));
		page.leftAction = new byte[]{1, 0, 5};
		page.title = "Снять";
		return page;
	}


	/**
	 * Данные снимка index, или null без такого снимка
	 */
	public static byte[] getData(int index) {
		return ((index >= 0) && (index < pictures.size())) ? (byte[]) pictures.elementAt(index) : null;
	}
}
