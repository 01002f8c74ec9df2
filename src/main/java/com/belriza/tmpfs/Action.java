package com.belriza.tmpfs;

import java.io.File;

public interface Action{
	/**
	 * Runs repeatedly on its own daemon thread against the mounted folder until it is removed.
	 */
	void execute(File RootFolder);
}

/*
	Пример:
		Action action = f -> {
		try {
			Files.walk(f.toPath()).map(Path::toFile).forEach(f2 -> System.out.println(f2.getAbsoluteFile() + " - " + f2.length() + " byte"));
		} catch (IOException e) {
			e.printStackTrace();
		}
	};
		
	
		Можно определить как:
		public void action1(File RootFolder) {
			...
		}
	  и обратиться как - new Tmpfs(...).addAction(this::action1, 1000);
*/
