package com.selterio.anyfield

import com.journeyapps.barcodescanner.CaptureActivity

/**
 * 扫描项目二维码。NewProjectActivity 通过 IntentIntegrator 启动，扫描结果按 zxing 的方式返回，
 * 由 IntentIntegrator.parseActivityResult 读取。
 */
class AnyFieldScanActivity : CaptureActivity()
