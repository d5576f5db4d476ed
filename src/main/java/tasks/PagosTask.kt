/*
 * Runs small background jobs for the payments screen and service. Each instance holds a target, an
 * integer kind and an argument, and run() casts the target and argument to the types that kind
 * expects, so a mismatched pair throws ClassCastException. Kinds 9, 10 and 12 send signed or
 * cookie-authenticated requests, store the outcome in the sytedor_pagos preferences or secure
 * storage, and then post a follow-up task to the activity's mainHandler. The fallback kind
 * restarts the service's work, flushes queued notices and keeps exactly one five-minute heartbeat
 * in PagosSync.latidoFuture, guarded by a lock on PagosSync.
 */
package tasks

import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.graphics.Typeface
import android.service.notification.NotificationListenerService
import android.util.Base64
import androidx.core.content.res.ResourcesCompat
import androidx.work.ListenableWorker
import androidx.work.impl.StartStopToken
import androidx.work.impl.constraints.ConstraintListener
import androidx.work.impl.constraints.trackers.ConstraintTracker
import androidx.work.impl.model.WorkGenerationalId
import androidx.work.impl.utils.futures.SettableFuture
import com.google.common.util.concurrent.ListenableFuture
import workers.ConstraintTrackingWorker
import app.sytedor.ApiClient
import app.sytedor.ApiResponse
import app.sytedor.SecureStorage
import latido.LatidoScheduler
import app.notification.Formatting
import online.sytedor.pagos.LectorAvisos
import online.sytedor.pagos.PagosActivity
import online.sytedor.pagos.ServicioPagos
import org.json.JSONArray
import org.json.JSONObject
import app.pagos.ui.CellPhone
import app.pagos.ui.DisconnectCode
import app.pagos.ui.CredentialOk
import app.pagos.ui.ErrorOutcome
import app.pagos.ui.NoticeQueue
import app.pagos.ui.PagosSync
import app.pagos.ui.PagosTask2
import app.pagos.ui.PhoneFollowUp
import app.payments.util.LoginState
import app.payments.util.errorMessage
import app.payments.util.handleUnauthorized
import app.payments.util.parseJsonOrNull
import service.ServiceLauncher
import sync.SyncResult
import app.pagos.device.DeviceUtils
import java.security.KeyStore
import java.util.concurrent.Semaphore
import java.util.concurrent.TimeUnit

// Runs one of several small background tasks, chosen by [kind].
class PagosTask(
  val target: Any,
  val kind: Int,
  val argument: Any,
) : Runnable {
  /**
   * The network calls in kinds 9, 10 and 12 block the calling thread until they return.
   */
  override fun run() {
    when (kind) {
      0 -> {
        val guard = target as Semaphore
        val task = argument as Runnable
        // The finally block releases the guard even when the task throws, so a failing task never
        // leaves it held.
        try {
          task.run()
        } finally {
          guard.release()
        }
      }

      1 -> {
        val processor = target as h1.f
        val id = argument as WorkGenerationalId
        synchronized(processor.k) {
          for (listener in processor.j) {
            listener.onExecuted(id, false)
          }
        }
      }

      2 -> {
        val wrapper = target as h1.t_2
        val future = argument as ListenableFuture<*>
        if (wrapper.r_2.isCancelled) {
          future.cancel(true)
        }
      }

      3 -> {
        val limiter = target as i1.d_2
        val token = argument as StartStopToken
        limiter.b.stopWork(token, 3)
      }

      4 -> {
        @Suppress("UNCHECKED_CAST")
        val listeners = target as List<ConstraintListener<Any?>>
        @Suppress("UNCHECKED_CAST")
        val tracker = argument as ConstraintTracker<Any?>
        for (listener in listeners) {
          listener.onConstraintChanged(tracker.state)
        }
      }

      5 -> {
        val holder = target as q1.o_2
        @Suppress("UNCHECKED_CAST")
        val future = argument as SettableFuture<Any?>
        // The future is either completed with holder.f.a() or cancelled, never both.
        if (!holder.c.isCancelled) {
          future.setFuture(holder.f.foregroundInfoAsync)
        } else {
          future.cancel(true)
        }
      }

      6 -> {
        (target as ResourcesCompat.FontCallback).onFontRetrieved(argument as Typeface)
      }

      7 -> {
        val worker = target as ConstraintTrackingWorker
        @Suppress("UNCHECKED_CAST")
        val inner = argument as ListenableFuture<Nothing>
        // Both branches run under worker.h's lock, so reading worker.i and handing off to worker.j
        // cannot interleave with other code that holds the same lock.
        synchronized(worker.h) {
          if (worker.i) {
            worker.j.set(ListenableWorker.Result.retry())
          } else {
            worker.j.setFuture(inner)
          }
        }
      }

      8 -> {
        @Suppress("UNCHECKED_CAST")
        (target as PagosActivity).devices = argument as List<Any>
      }

      9 -> {
        val activity = target as PagosActivity
        @Suppress("UNCHECKED_CAST")
        val reparto = argument as Map<String, Set<String>>
        // For example, if reparto maps company A to {x, y} and only x is an installed bank
        // package, A is sent with bancos [x]. A non-primary company with no matching package is
        // dropped.
        val empresas = PagosSync.readEmpresas(activity)
        val negocios = PagosSync.getNegocioPackages(activity)
        // Primary companies always go; the rest only if they have at least one known bank app.
        val auxiliaries =
          empresas.filter { company ->
            company.principal || reparto[company.id].orEmpty().any { negocios.contains(it) }
          }
        val empresasJson =
          auxiliaries.map { company ->
            mapOf(
              "tienda" to company.id,
              "bancos" to reparto[company.id].orEmpty().filter { negocios.contains(it) }.toList(),
            )
          }
        // JSONObject.wrap turns the list of maps into a JSON array of objects, which gives a body
        // like {"empresas":[{"tienda":"A","bancos":["x"]}]}.
        val body =
          listOf("empresas" to empresasJson).joinToString(",", "{", "}") { (key, value) ->
            JSONObject.quote(key) + ":" + JSONObject.wrap(value)
          }
        val response = PagosSync.sendSignedRequest(activity, "POST", "/api/pagos/dispositivo/yo/empresas", body)
        val remoteError: String?
        if (!response.isSuccessful) {
          // Error text is chosen in order: the server's non-empty "error" field, then the
          // no-connection message when the code is 0, then the generic message with the status
          // code. An unparsable body falls through to the later choices.
          val serverError =
            try {
              JSONObject(response.body ?: "").optString("error").takeIf { it.length > 0 }
            } catch (_: Exception) {
              null
            }
          remoteError =
            serverError ?: if (response.code == 0) {
              "No hay conexión con Sytedor. Revisa tu internet."
            } else {
              "Sytedor no pudo guardar las empresas (${response.code})."
            }
        } else {
          val appContext = activity.applicationContext
          val prefs = appContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
          appContext.applicationContext.getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
          // Unlike the request body, the stored reparto covers every company, primary or not. Each
          // list is filtered to installed bank packages, and a company missing from reparto is
          // stored with an empty array.
          val keptReparto = JSONObject()
          for (company in empresas) {
            keptReparto.put(
              company.id,
              JSONArray(reparto[company.id].orEmpty().filter { negocios.contains(it) }),
            )
          }
          prefs.edit().putString("reparto", keptReparto.toString()).apply()
          prefs.edit().putBoolean("empresasElegidas", true).apply()
          // The empresa key is written only when a value is derived, so a null result keeps any
          // earlier choice.
          val chosenEmpresa = Formatting.joinMessages(empresas, PagosSync.readReparto(activity))
          if (chosenEmpresa != null) {
            prefs.edit().putString("empresa", chosenEmpresa).apply()
          }
          remoteError = null
        }
        // A null remoteError tells PagosTask2 that the save succeeded.
        activity.mainHandler.post(PagosTask2(activity, remoteError, 3))
      }

      10 -> {
        val activity = target as PagosActivity
        val phone = argument as CellPhone
        val body = JSONObject().put("dispositivo", phone.id).toString()
        val response = PagosSync.sendSignedRequest(activity, "POST", "/api/pagos/dispositivo/yo/desconectar/codigo", body)
        // An already-disconnected response wins first. Otherwise a tramite is reported only when
        // the response succeeded and the tramite is non-empty. The correo field is optional in
        // that case.
        val encontrado =
          if (handleUnauthorized(activity, response)) {
            DisconnectCode(null, "Este celular ya estaba desconectado de Sytedor.", null)
          } else {
            val json = parseJsonOrNull(response.body)
            val tramite = json?.optString("tramite")?.takeIf { it.length > 0 }
            if (response.isSuccessful && tramite != null) {
              DisconnectCode(
                tramite,
                null,
                json!!.optString("correo").takeIf { it.length > 0 },
              )
            } else {
              DisconnectCode(
                null,
                errorMessage(response, json),
                null,
              )
            }
          }
        activity.mainHandler.post(PhoneFollowUp(activity, encontrado, phone, 4))
      }

      11 -> {
        val activity = target as PagosActivity
        val syncResult = argument as SyncResult
        // The update is skipped entirely once the activity is finishing.
        if (!activity.isFinishing) {
          @Suppress("UNCHECKED_CAST")
          val devices = syncResult.devices as List<Any>?
          if (devices != null) {
            activity.devices = devices
          }
          activity.refreshScreen()
        }
      }

      12 -> {
        val activity = target as PagosActivity
        val callback = argument as Runnable
        val appContext = activity.applicationContext
        val prefs = appContext.getSharedPreferences("sytedor_pagos", Context.MODE_PRIVATE)
        val storage = SecureStorage(appContext)
        // With no pending solicitud, nothing is requested and the posted result is null.
        val solicitud = prefs.getString("solicitud", null)
        var result: LoginState? = null
        if (solicitud != null) {
          val ruta = "/api/pagos/dispositivo/solicitud/" + solicitud
          val sesionCifrada =
            activity.applicationContext
              .getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
              .getString("sesion_pagos", null)
          // If the stored session cannot be decrypted, it is treated the same as having no
          // session.
          val sesion =
            if (sesionCifrada != null) {
              try {
                String(SecureStorage.decrypt(Base64.decode(sesionCifrada, Base64.NO_WRAP)), Charsets.UTF_8)
              } catch (_: Exception) {
                null
              }
            } else {
              null
            }
          val resp =
            if (sesion == null) {
              // A synthetic 401 response lets the branches below handle a missing session as an
              // ordinary failure, without a network call.
              ApiResponse("{\"error\":\"Sin sesi\u00f3n\"}", 401)
            } else {
              ApiClient.sendRequest(activity, "GET", ruta, null, mapOf("Cookie" to "sytedor_s=" + sesion))
            }
          val respBody = resp.body
          // A blank or malformed body gives a null json. The literal text "null" is also rejected
          // as a device id.
          val json =
            try {
              if (respBody != null && !respBody.isBlank()) JSONObject(respBody) else null
            } catch (_: Exception) {
              null
            }
          val dispositivo = json?.optString("dispositivo")?.takeIf { it.length > 0 && it != "null" }
          // The request counts as expired two minutes after its recorded deadline.
          val expirada =
            prefs.getLong("solicitudExpira", 0L) > 0L &&
              System.currentTimeMillis() > prefs.getLong("solicitudExpira", 0L) + 120_000L
          // The branches are tried in order and the first match wins. For example, with
          // solicitudExpira at 1,000,000 ms, a pending request only counts as expired once the
          // clock passes 1,120,000. A stored value of 0 never expires. On success, the device id
          // is saved, the request is cleared, detection mode is turned on and the stored session
          // cookie is removed before work is scheduled.
          if (resp.isSuccessful && dispositivo != null) {
            storage.save("dispositivo", dispositivo)
            prefs
              .edit()
              .putString(
                "enPruebaHasta",
                json!!.optString("enPruebaHasta").takeIf { it.length > 0 && it != "null" },
              ).apply()
            prefs.edit().putString("solicitud", null).apply()
            prefs.edit().putBoolean("modoDetecta", true).apply()
            activity.applicationContext
              .getSharedPreferences("sytedor_cofre", Context.MODE_PRIVATE)
              .edit()
              .remove("sesion_pagos")
              .apply()
            PagosSync.scheduleWork(activity, true)
            PagosSync.markConnected(activity, true)
            ServiceLauncher.start(activity)
            result = CredentialOk("Celular conectado.")
          } else if (resp.isSuccessful && json?.optString("estado") == "rechazada") {
            prefs.edit().putString("solicitud", null).apply()
            deleteDeviceKey()
            result =
              ErrorOutcome(
                "La conexión se rechazó desde el correo (\u00abNo fui yo\u00bb). Si no fuiste tú, cambia tu contraseña.",
              )
          } else if (resp.isSuccessful &&
            (
              json?.optString("estado") == "vencida" ||
                (expirada && json?.optString("estado") == "pendiente")
            )
          ) {
            // A request that is still pending inside the grace window matches none of these
            // branches.
            prefs.edit().putString("solicitud", null).apply()
            deleteDeviceKey()
            result = ErrorOutcome("El enlace del correo venció sin tocarse. Vuelve a tocar «Conectar este celular».")
          } else if (resp.code == 404 || resp.code == 410) {
            prefs.edit().putString("solicitud", null).apply()
            deleteDeviceKey()
            result =
              ErrorOutcome(
                "No pudimos confirmar la conexión de este celular. " +
                  "Si en el panel de Sytedor (Pagos → Celulares) aparece como conectado, " +
                  "desconéctalo allí y vuelve a tocar «Conectar este celular».",
              )
          }
        }
        // When no branch matched, for example a pending request or another failed status, the
        // result is null and solicitud stays stored, so a later run polls again.
        activity.mainHandler.post(PhoneFollowUp(result, activity, callback, 5))
      }

      else -> {
        val context = target as Context
        val service = argument as ServicioPagos
        DeviceUtils.checkDeviceIntegrity(context)
        // If this check fails, the foreground notification is removed and the service stops
        // itself. Nothing else in this branch runs.
        if (!ServiceLauncher.canRun(context)) {
          service.stopForeground(Service.STOP_FOREGROUND_REMOVE)
          service.stopSelf()
        } else {
          // This asks the system to rebind the LectorAvisos notification listener.
          NotificationListenerService.requestRebind(
            ComponentName(context, LectorAvisos::class.java),
          )
          PagosSync.scheduleWork(context, false)
          val queue = NoticeQueue(context)
          // The queue is read under NoticeQueue.LOCK. A non-empty queue triggers an immediate
          // LatidoScheduler run with zero delay.
          val pendientes = synchronized(NoticeQueue.lock) { queue.read() }
          if (pendientes.size > 0) {
            LatidoScheduler.schedule(context, 0L)
          }
          PagosSync.refresh(context)
          val latidos = service.latidos
          // Start the heartbeat only if none is currently running.
          synchronized(PagosSync) {
            val actual = PagosSync.latidoFuture
            // A future that is done because it was cancelled or threw is replaced. The new
            // heartbeat runs at once and then five minutes after each run ends.
            if (actual == null || actual.isDone) {
              val applicationContext = context.applicationContext
              PagosSync.latidoFuture =
                latidos.scheduleWithFixedDelay(LatidoTask(applicationContext, 4), 0L, 5L, TimeUnit.MINUTES)
            }
          }
        }
      }
    }
  }

  /**
   * This is called on the rejected, expired and not-found paths. It removes the sytedor_pagos_v1
   * alias from AndroidKeyStore if present. Any keystore exception is swallowed, so the error
   * result is still posted.
   */
  private fun deleteDeviceKey() {
    try {
      val keyStore = KeyStore.getInstance("AndroidKeyStore")
      keyStore.load(null)
      if (keyStore.containsAlias("sytedor_pagos_v1")) {
        keyStore.deleteEntry("sytedor_pagos_v1")
      }
    } catch (_: Exception) {
    }
  }
}
