package info.done.nios4.script;

import android.app.Activity;
import android.content.ContentValues;
import android.util.Pair;
import androidx.fragment.app.FragmentManager;

import co.nedim.maildroidx.MaildroidX;
import co.nedim.maildroidx.MaildroidXType;

import com.lorenzostanco.utils.Request;
import info.done.nios4.espressioni.Operazionale;
import info.done.nios4.master.DatabaseManager;
import info.done.nios4.master.MasterWS;
import info.done.nios4.stampa.PrintManager;
import info.done.nios4.stampa.PrintManagerUI;
import info.done.nios4.utils.io.Base64Utils;
import info.done.nios4.utils.ui.ProgressOverlayUtil;
import info.done.syncone.Syncone;
import info.done.syncone.SynconeFileManager;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.luaj.vm2.LuaError;
import org.luaj.vm2.LuaString;
import org.luaj.vm2.LuaTable;
import org.luaj.vm2.LuaValue;
import org.luaj.vm2.lib.OneArgFunction;
import org.luaj.vm2.lib.TwoArgFunction;
import org.luaj.vm2.lib.ZeroArgFunction;

public final class ScriptLibrary {

	/**
	 * Sends mail through the "email_send" web service request for the current database. Fields are
	 * exposed as properties backed by Java members, and reading an unset field gives nil.
	 */
	public static class EmailV2 extends LuaTable {
	
		private String from = null;
		private String fromName = null;
		private String replyTo = null;
		private String to = null;
		private final List<String> cc = new ArrayList<>();
		private final List<String> bcc = new ArrayList<>();
		private String subject = null;
		private String bodyText = null;
		private String bodyHTML = null;
		private final List<Pair<String, String>> attachments = new ArrayList<>();
		private String errorMessage = null;

		public EmailV2(WeakReference<Program.Implementation> impl, Script script) {

			new WeakReference<>(impl.get().getActivity());
			setmetatable(new ScriptLibraryUtils.PropertiesMetatable() {{
				set("sendfrom", new Property() {
					@Override LuaValue get() {
						return (from != null) ? LuaString.valueOf(from) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						from = value.tojstring(); }
				});
				set("sendfromname", new Property() {
					@Override LuaValue get() {
						return (fromName != null) ? LuaString.valueOf(fromName) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						fromName = value.tojstring(); }
				});
				set("replyto", new Property() {
					@Override LuaValue get() {
						return (replyTo != null) ? LuaString.valueOf(replyTo) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						replyTo = value.tojstring(); }
				});
				set("sendto", new Property() {
					@Override LuaValue get() {
						return (to != null) ? LuaString.valueOf(to) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						to = value.tojstring(); }
				});
				set("subject", new Property() {
					@Override LuaValue get() {
						return (subject != null) ? LuaString.valueOf(subject) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						subject = value.tojstring(); }
				});
				set("body", new Property() {
					@Override LuaValue get() {
						return (bodyText != null) ? LuaString.valueOf(bodyText) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						bodyText = value.tojstring(); }
				});
				set("bodyhtml", new Property() {
					@Override LuaValue get() {
						return (bodyHTML != null) ? LuaString.valueOf(bodyHTML) : LuaValue.NIL; }
					@Override void set(LuaValue value) {
						bodyHTML = value.tojstring(); }
				});
				set("messageerror", () ->
						(errorMessage != null) ? LuaString.valueOf(errorMessage) : LuaValue.NIL);
			}});
			set("addcc", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue address) {
					cc.add(address.tojstring());
					return LuaValue.NIL;
				}
			});
			set("clearcc", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					cc.clear();
					return LuaValue.NIL;
				}
			});
			set("addbcc", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue address) {
					bcc.add(address.tojstring());
					return LuaValue.NIL;
				}
			});
			set("clearbcc", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					bcc.clear();
					return LuaValue.NIL;
				}
			});
			set("adddocument", new TwoArgFunction() {
				@Override
				public LuaValue call(LuaValue document, LuaValue filename) {
					if (document instanceof PrintDocument) {
						Program.Implementation implementation = impl.get();
						if (implementation != null) {
							// The print dialog must run on the UI thread. The Lua script is paused
							// by yield() below and continues only when resume() is called after
							// the file is encoded.
							script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(implementation.getActivity(), ((PrintDocument) document).getPrintManager(), filename.tojstring(), implementation.getProgressOverlay(), file -> new Thread(() -> {
								// The Base64 encoding happens on a new thread, not inside the file
								// callback. Each attachment is kept as a (file name, Base64
								// content) pair.
								attachments.add(Pair.create(file.getName(), Base64Utils.getBase64(file)));
								script.resume();
							}).start()));
							// No yield happens when the implementation is gone, so adddocument
							// then returns at once without adding anything.
							script.yield();
						}
					}
					return LuaValue.NIL;
				}
			});
			set("cleardocument", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					attachments.clear();
					return LuaValue.NIL;
				}
			});

			set("send", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					// Cleared first so that messageerror only ever describes the latest send.
					errorMessage = null;
					Program.Implementation implementation = impl.get();
					if (implementation != null) {
						String dbName = DatabaseManager.getCurrentDatabaseNN(implementation.getActivity()).name;

						// The payload is built on the script thread before posting. It holds the
						// cc, bcc and attachment values as they are at this call.
						JSONObject requestPayload = getSendRequestPayload();
						script.runOnUiThread(() -> {
							new MasterWS(implementation.getActivity(), true, false, false).addEventListener(new Request.EventListener<JSONObject>() {
								@Override
								public void onSuccess(String s, JSONObject jsonObject) {
									script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(true)}));
								}
								@Override
								public void onError(String s, String s1, String error) {
									// A blank error text is stored as "Unknown error", so
									// messageerror is never blank after a failure.
									errorMessage = StringUtils.defaultIfBlank(error, "Unknown error");
									script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
								}
							}).request("email_send", new HashMap<String, String>() {{
								put("db", dbName);
							}}, requestPayload);
						});
						// The script stays suspended until onSuccess or onError resumes it. The
						// first resume value becomes send's result: true or false. The result is
						// nil when the implementation is gone.
						return script.yield().arg(1);
					}
					return LuaValue.NIL;
				}
			});

		}

		/**
		 * Unset fields are null, and org.json drops a key whose value is null. Empty cc, bcc and
		 * attachments are still sent as empty arrays.
		 */
		private JSONObject getSendRequestPayload() {

			JSONObject result = new JSONObject();

			try {
				JSONArray ccArray = new JSONArray();
				JSONArray bccArray = new JSONArray();
				for (String item : cc) {
					ccArray.put(item);
				}
				for (String item : bcc) {
					bccArray.put(item);
				}

				JSONArray attachmentsArray = new JSONArray();
				for (Pair<String, String> attachment : attachments) {
					JSONObject attachmentJson = new JSONObject();
					attachmentJson.put("filename", attachment.first);
					attachmentJson.put("content", attachment.second);
					attachmentsArray.put(attachmentJson);
				}

				result.put("from", from);
				result.put("fromName", fromName);
				result.put("to", to);
				result.put("cc", ccArray);
				result.put("bcc", bccArray);
				result.put("subject", subject);
				result.put("replyTo", replyTo);
				result.put("html", bodyHTML);
				result.put("text", bodyText);
				result.put("attachments", attachmentsArray);

			} catch (JSONException ignored) {
			}

			return result;
		}
	}

	/**
	 * Sends mail directly over SMTP. Server settings, addresses and texts are plain Lua fields
	 * with defaults set in the constructor, and they are read only when send runs.
	 */
	public static class EMail extends LuaTable {

		private final List<String> listCC = new ArrayList<>();
		private final List<String> listNCC = new ArrayList<>();
		private final List<Attachment> listDocument = new ArrayList<>();
		private final WeakReference<Program.Implementation> impl;

		private static class Attachment {
			public File file;
			public String filename;
			public String mime;

			public Attachment(File file, String filename, String mime) {
				this.file = file;
				this.filename = filename;
				this.mime = mime;
			}
		}

		public EMail(WeakReference<Program.Implementation> impl, Script script) {

			this.impl = impl;

			set("username", LuaValue.valueOf(""));
			set("password", LuaValue.valueOf(""));
			set("smtpserver", LuaValue.valueOf(""));
			set("portserver", LuaValue.valueOf(0));
			set("enablessl", LuaValue.valueOf(false));
			set("subject", LuaValue.valueOf(""));
			set("body", LuaValue.valueOf(""));
			set("sendfrom", LuaValue.valueOf(""));
			set("sendto", LuaValue.valueOf(""));
			set("messageerror", LuaValue.valueOf(""));
			set("bodydocument", LuaValue.NIL);

			set("adddocument", new TwoArgFunction() {
		        @Override
				public LuaValue call(LuaValue document, LuaValue filename) {
		        	if (document instanceof PrintDocument) {
		        		Program.Implementation implementation = impl.get();
		        		if (implementation != null) {
							script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(implementation.getActivity(), ((PrintDocument) document).getPrintManager(), filename.tojstring(), implementation.getProgressOverlay(), file -> {
								listDocument.add(new Attachment(file, file.getName(), "application/pdf"));
								script.resume();
							}));
							script.yield();
		        		}
		        	}
		            return LuaValue.NIL;
		        }
			});

			set("cleardocument", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		        	listDocument.clear();
		            return LuaValue.NIL;
		        }
			});

			set("addfile", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue file) {
		            return LuaValue.NIL;
		        }
			});

			set("clearfile", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		            return LuaValue.NIL;
		        }
			});

			set("addcc", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue value) {
		            listCC.add(value.tojstring());
		            return LuaValue.NIL;
		        }
			});

			set("addbcc", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue value) {
		            listNCC.add(value.tojstring());
		            return LuaValue.NIL;
		        }
			});

			set("clearcc", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
		            listCC.clear();
		            return LuaValue.NIL;
		        }
			});

			set("clearbcc", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					listNCC.clear();
		            return LuaValue.NIL;
		        }
			});

			set("send", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					// send() posts to the UI thread and the script yields. Every path in send()
					// (success, failure, thrown exception) calls resume exactly once with true or
					// false.
					script.runOnUiThread(() -> send(script));
					return script.yield().arg(1);
		        }
			});
		}

		private void send(Script script) {
			set("messageerror", LuaValue.valueOf(""));
			try {
				showProgress();

				MaildroidX.Builder mail = new MaildroidX.Builder()
						.type(MaildroidXType.PLAIN)
						.from(get("sendfrom").tojstring())
						.to(get("sendto").tojstring())
						.subject(get("subject").tojstring())
						.body(get("body").tojstring())
						.smtp(get("smtpserver").tojstring())
						.smtpUsername(get("username").tojstring())
						.smtpPassword(get("password").tojstring())
						.port(String.valueOf(get("portserver").toint()))
						.isStartTLSEnabled(ScriptLibraryUtils.isTruthy(get("enablessl")));

				LuaValue bodyDocument = get("bodydocument");
				// A PrintDocument in bodydocument replaces the plain body with its single-page
				// HTML and switches the type to HTML.
				if (bodyDocument instanceof PrintDocument) {
					mail.type(MaildroidXType.HTML);
					mail.body(((PrintDocument) bodyDocument).compileSinglePageHtml());
				}

				// One address uses the single-value overload and several use the list overload. An
				// empty list adds none.
				if (listCC.size() == 1) {
					mail.cc(listCC.get(0));
				} else if (listCC.size() > 1) {
					mail.cc(listCC);
				}

				if (listNCC.size() == 1) {
					mail.bcc(listNCC.get(0));
				} else if (listNCC.size() > 1) {
					mail.bcc(listNCC);
				}

				List<String> attachmentsPaths = getAttachmentsPaths();
				if (attachmentsPaths.size() == 1) {
					mail.attachment(attachmentsPaths.get(0));
				} else if (attachmentsPaths.size() > 1) {
					mail.attachments(attachmentsPaths);
				}

				mail.onCompleteCallback(new MaildroidX.onCompleteCallback() {
						@Override
						public void onSuccess() {
							hideProgress();
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(true)}));
						}

						@Override
						public void onFail(String error) {
							set("messageerror", LuaValue.valueOf(StringUtils.defaultIfBlank(error, "Unknown error")));
							hideProgress();
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
						}

						@Override
						public long getTimeout() {
							return 500;
						}
					}).send();
			} catch (Exception ex) {
				set("messageerror", LuaValue.valueOf(ex.getClass().getSimpleName() + ": " + ex.getMessage()));
				hideProgress();
				script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(false)}));
			}
		}

		private List<String> getAttachmentsPaths() {
			List<String> result = new ArrayList<>();
			for (Attachment attachment: listDocument) {
				result.add(attachment.file.getAbsolutePath());
			}
			return result;
		}

		/**
		 * The progress overlay is optional. Both show and hide do nothing when it or the
		 * implementation is missing.
		 */
		private void showProgress() {
			Program.Implementation implementation = impl.get();
			if (implementation != null && implementation.getProgressOverlay() != null) {
				implementation.getProgressOverlay().show();
			}
		}

		private void hideProgress() {
			Program.Implementation implementation = impl.get();
			if (implementation != null && implementation.getProgressOverlay() != null) {
				implementation.getProgressOverlay().hide();
			}
		}

	}

	/**
	 * Wraps a PrintManager built from the so_prints template of the given module. The page size
	 * and orientation are copied into Lua fields once, at construction.
	 */
	public static class PrintDocument extends LuaTable {

		private final PrintManager printManager;
		private final List<String> html = new ArrayList<>();
		private final List<String> emailsTo = new ArrayList<>();

		public PrintDocument(final WeakReference<Activity> c, Syncone syncone, String modulename, Operazionale.DataSource datasrc, ProgressOverlayUtil progressOverlay, FragmentManager fragmentManager, Script script) {
			// A missing template row, or a template that cannot be parsed, raises a LuaError in
			// the calling script.
			ContentValues data = syncone.modelForTable("so_prints", modulename);
			if (data != null) {
				try {
					SynconeFileManager fileManager = syncone.getDatabase().fileManager(c.get());
					JSONObject printData = new JSONObject(data.getAsString("printmobile"));
					printManager = PrintManager.createWithTemplate(c.get(), syncone, fileManager, printData, datasrc);
				} catch (Exception ex) {
					throw new LuaError(ex);
				}
			} else {
				throw new LuaError("Print template not found in database.");
			}
			set("landscape", LuaValue.valueOf(printManager.getTemplateFormat().landscape));
			set("pagewidth", LuaValue.valueOf(printManager.getTemplateFormat().boxW));
			set("pageheight", LuaValue.valueOf(printManager.getTemplateFormat().boxH));
			set("adddocument", new OneArgFunction() {
		        @Override
				public LuaValue call(LuaValue argument) {
					// The argument must be a PrintDocument, or this cast fails. Its compiled pages
					// are appended after this document's pages, so call order sets page order.
					// Required files are merged too.
					PrintDocument doc = (PrintDocument) argument;
					html.addAll(doc.html);
					printManager.setMultiHtml(html);
					printManager.addRequireFilesFromPrintManager(doc.printManager);
					return LuaValue.NIL;
				}
			});
			set("gethtml", new ZeroArgFunction() {
		        @Override
				public LuaValue call() {
					// Pages are joined with no separator. The result is an empty string when
					// nothing has been compiled.
					return LuaValue.valueOf(StringUtils.join(html, ""));
				}
			});
			set("show", new ZeroArgFunction() {
				@Override
				public LuaValue call() {
					Activity activity = c.get();
					if (activity != null) {
						// show does not yield, so the script keeps running while the print dialog
						// is open.
						script.runOnUiThread(() -> PrintManagerUI.launchPrint(activity, printManager, progressOverlay, fragmentManager, emailsTo));
					}
					return LuaValue.NIL;
				}
			});
			set("uploadtoserver", new OneArgFunction() {
				@Override
				public LuaValue call(LuaValue targetDirectory) {
					Activity activity = c.get();
					if (activity != null) {
						// The script is suspended until the file is uploaded, and then resumes
						// with the stored file name. If the second callback runs instead, the
						// result is an empty string.
						script.runOnUiThread(() -> PrintManagerUI.launchPrintToFile(activity, printManager, progressOverlay, file -> {
							ScriptLibraryUtils.uploadTemporaryFileInBackground(syncone, file, targetDirectory.tojstring(), filename -> {
								script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf(filename)}));
							});
						}, () -> {
							script.resume(LuaValue.varargsOf(new LuaValue[]{LuaValue.valueOf("")}));
						}));
						return script.yield().arg(1);
					}
					// With no activity nothing is printed or uploaded, and the result is an empty
					// string.
					return LuaValue.valueOf("");
				}
			});
		}

		public PrintManager getPrintManager() {
			return printManager;
		}

		/**
		 * These addresses are handed to the print dialog when show runs.
		 */
		public void addEmailsTo(List<String> list) {
			emailsTo.addAll(list);
		}

		/**
		 * Each call appends one compiled page and refreshes the manager's page list.
		 */
		public void compileHtml() {
			try {
				html.add(printManager.compileHTML());
				printManager.setMultiHtml(html);
			} catch (Exception ex) {
				throw new LuaError(ex);
			}
		}

		/**
		 * The page is compiled on its own and is never added to the html page list.
		 */
		public String compileSinglePageHtml() {
			try {
				String html = printManager.compileHTML(true, true);
				return printManager.compilePageHTML(html, true);
			} catch (Exception ex) {
				throw new LuaError(ex);
			}
		}

	}

}
